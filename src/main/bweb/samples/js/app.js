// The pages of 上行快线: 首页 (Financial) and 产品详情 (ProductDetail).
function $(id) { return document.getElementById(id); }

function param(name) {
    var m = new RegExp('[?&]' + name + '=([^&]*)').exec(location.search);
    return m ? decodeURIComponent(m[1]) : '';
}

function esc(text) {
    return String(text).replace(/[&<>"']/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; });
}

// an answer other than 000000 shows the bank's message
function failed(json) {
    if (json._RejCode === '000000') {
        return false;
    }
    call('Alert', json.jsonError || '交易失败');
    return true;
}

function today() {
    var d = new Date();
    return d.getFullYear() + '-' + ('0' + (d.getMonth() + 1)).slice(-2) + '-' + ('0' + d.getDate()).slice(-2);
}

var pages = {};

pages.Financial = function () {
    ask('getCHUserInfo', function (text) {
        var info = JSON.parse(text);
        $('user').innerHTML = '您好，' + esc(info.chName);
        call('PostUserPhone', info.chMobile);
        request('POST', 'login.do', info, function (json) {
            if (!failed(json)) {
                call('PostLoginStatu', JSON.stringify({ sessionId: json.sessionId, AcNo: json.AcNo }));
                call('PostNfb', json.NfbStatus);
            }
        });
    });
    request('GET', 'samples/json/help.json', null, function (help) {
        $('hotline').innerHTML = esc(help.hotline);
    });
    request('GET', 'queryNotice.do', null, function (json) {
        $('notice').innerHTML = json.List.map(function (n) { return esc(n.Title); }).join('<br>');
    });
    request('POST', 'queryMerchantMenuRule.do', { Merchant: param('Merchant') }, function (json) {
        $('menus').innerHTML = json.Menus.map(function (m) { return esc(m.MenuName); }).join(' | ');
    });
    request('POST', 'queryProductList.do', {}, function (json) {
        if (failed(json)) {
            return;
        }
        $('products').innerHTML = json.List.map(function (p) {
            return '<p><button data-id="' + esc(p.PrdId) + '">' + esc(p.PrdName) + '</button> 年化 ' + esc(p.Rate)
                + '% ' + esc(p.Term) + '天 剩余 ' + esc(p.Quota) + '元</p>';
        }).join('');
        Array.prototype.forEach.call($('products').getElementsByTagName('button'), function (b) {
            b.onclick = function () {
                localStorage.setItem('prdId', b.getAttribute('data-id'));
                call('gotoUrl', JSON.stringify({ url: 'ProductDetail', data: b.getAttribute('data-id') }));
            };
        });
    });
};

pages.ProductDetail = function () {
    var id = localStorage.getItem('prdId');
    $('date').value = today();
    ask('GetUserPhone', function (phone) { $('phone').innerHTML = esc(phone); });
    ask('GetNfb', function (status) { $('nfb').innerHTML = status === '1' ? '已开通' : '未开通'; });
    function load() {
        request('POST', 'queryProductDetail.do', { PrdId: id }, function (json) {
            if (failed(json)) {
                return;
            }
            $('prdName').innerHTML = esc(json.PrdName);
            $('prdInfo').innerHTML = '年化 ' + esc(json.Rate) + '% ' + esc(json.Term) + '天 起购 ' + esc(json.MinAmount)
                + '元 剩余 ' + esc(json.Quota) + '元<br>我的持有 ' + esc(json.Holding) + '元';
            $('treaty').onclick = function () { call('OpenTreaty', json.TreatyUrl); };
            $('trait').onclick = function () { call('ShowProdTrait', json.TraitUrl); };
            $('share').onclick = function () { call('shareWeixin', json.ShareUrl); };
            $('call').onclick = function () {
                call('ConfirmCallPhone', JSON.stringify({ title: '客服电话', message: json.Hotline }));
            };
        });
    }
    load();
    $('date').onclick = function () {
        call('DatePicker', $('date').value, function (date) { $('date').value = date; });
    };
    $('back').onclick = function () { CSII.NativeCall('FinishWeb'); };
    $('buy').onclick = function () {
        var amount = $('amount').value;
        call('Confirm', JSON.stringify({ title: '购买确认', message: '购买 ' + amount + ' 元，起息日 ' + $('date').value + '？' }),
            function (answer) {
                if (answer !== 'Yes') {
                    return;
                }
                ask('Authenticate', function (text) {
                    var data = { PrdId: id, Amount: amount, ValueDate: $('date').value, Password: JSON.parse(text).password };
                    request('POST', 'buyProduct.do', data, function (json) {
                        if (!failed(json)) {
                            call('Toast', '购买成功，订单号 ' + json.OrderNo);
                            load();
                        }
                    });
                });
            });
    };
};

window.onload = function () {
    CSII.NativeCall('CloseSplashScreen');
    CSII.NativeCall('HideMask');
    ask('GetActionId', function (actionId) {
        var page = pages[actionId] ? actionId : 'Financial';
        $(page).style.display = 'block';
        pages[page]();
    });
};
