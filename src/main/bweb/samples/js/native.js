// The page side of the container's bridge "CSII". The native side answers through
// NativeCall.csii__callback[i](...) and NativeCall.csii__data[i].receive(status, data), and runs
// NativeCall.androidGetValue("CSII.NativeCall_X(NativeCall.csii__data[i], ...)") to take a call's data.
var NativeCall = {
    csii__data: [],
    csii__callback: [],
    androidGetValue: function (expr) { eval(expr); },
    // the back key: each page is a screen of its own, so going back closes it
    goBack: function () { return 'false'; }
};

function callback(fn) {
    return NativeCall.csii__callback.push(fn || function () {}) - 1;
}

// a call without data; the answer goes to fn
function ask(command, fn) {
    CSII.NativeCall(command, callback(fn));
}

// a call with data (a string); the answer, if any, goes to fn
function call(command, data, fn) {
    var start = NativeCall.csii__data.push(data) - 1;
    CSII.NativeCall(command, callback(fn), start);
}

// a data request to the bank (POST) or for a file of the bundle, else the bank (GET); fn gets the answer
function request(method, url, data, fn) {
    var start = NativeCall.csii__data.push({ receive: function (status, answer) {
        var json = typeof answer === 'string' ? JSON.parse(answer) : answer;
        if (json) {
            fn(json);
        }
    } }) - 1;
    NativeCall.csii__data.push(JSON.stringify({ Method: method, Url: url, Data: data || {} }));
    CSII.NativeCall('SendRequest', 0, start);
}
