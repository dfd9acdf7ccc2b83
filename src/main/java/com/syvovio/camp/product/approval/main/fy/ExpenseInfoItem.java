/*
 * Holds one expense approval task for display and processing: the bill, workflow task and
 * fund-occupation request identifiers, amounts, initiator, arrival time, and flags that decide
 * whether the task can be approved alone or in a batch and whether its checkbox is shown or
 * ticked. It is a plain Serializable bean with no logic of its own. Fields keep their Java
 * defaults (null, 0 or false) until a setter or the full constructor assigns them.
 */
package com.syvovio.camp.product.approval.main.fy;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

public class ExpenseInfoItem implements Serializable {

    /**
     * A fixed serialization version lets serialized instances stay readable after compatible field
     * changes. Changing it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 报销单id
     */
    private String id;
    /**
     * 排序号
     */
    private String ordStr;
    /**
     * 排序号
     */
    private int ordflag;
    /**
     * 资金占用申请唯一标识
     */
    private String standBy1;
    /**
     * 资金占用申请下一步执行人
     */
    private String nextaction;
    /**
     * 标记当前任务是否为可处理状态。 0 可处理状态/1 非可处理状态
     */
    private int isfalseDo;

    /**
     * 费用支出类型名字
     */
    private String ExpenseTypeName;

    /**
     * 申请单描述
     */
    private String Caption;


    /**
     * 单据编号
     */
    private String DisplayNumber;

    /**
     * 费用发起人
     */
    private String FlowInitiator;

    /**
     * 费用金额
     */
    private Double Amount;

    /**
     * 借款金额
     */
    private Double BorrowAmount;

    /**
     * 费用业务类型（1、事前申请2、日常报销3、专项报销4、科研经费5、专项经费）
     */
    private int BussinessType;

    /**
     * 判断是否能处理
     */
    private boolean canApprove;

    /**
     * 判断是否能批量处理
     */
    private boolean canBatchApprove;

    /**
     * The accessors isApproveNode() and setApproveNode() give this field the JavaBeans property
     * name approveNode, not isApproveNode.
     */
    private boolean isApproveNode;

    /**
     * 到达时间
     */
    private String arriveTime;

    /**
     * taskId
     */
    private String taskId;

    /**
     * 单子的列表
     */
    private JSONArray itemBriefInfo;

    /**
     * 是否显示checkbox
     */
    private boolean showCheckbox;

    /**
     * Getter for the isChecked field declared further down. With this is/set pair the bean
     * property is named checked.
     */
    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    /**
     * checkbox是否选中
     */
    private boolean isChecked;

    /**
     * 资金占用申请业务实体ID
     */
    private String businessEntityId;
    /**
     * 资金占用申请实例ID
     */
    private String instanceId;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getBusinessEntityId() {
        return businessEntityId;
    }

    public void setBusinessEntityId(String businessEntityId) {
        this.businessEntityId = businessEntityId;
    }

    /**
     * Returns the same constant for every instance. Because it is static, it is not a bean
     * property.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    /**
     * Leaves every field at its default, so callers fill the item through the setters. This is the
     * form that reflective bean creation requires.
     */
    public ExpenseInfoItem() {

    }

    /**
     * Fills the display, amount and approval-flag fields in one call. id, ordStr, ordflag,
     * standBy1, nextaction, isfalseDo, businessEntityId and instanceId are not parameters and stay
     * null or 0 until set. Amount and BorrowAmount are boxed, so null passes through, and a caller
     * that unboxes them must check first.
     */
    public ExpenseInfoItem(String expenseTypeName, String caption,
                           String arriveTime, String taskId, String displayNumber,
                           String flowInitiator, boolean canApprove, boolean canBatchApprove,
                           boolean isApproveNode, Double amount, Double borrowAmount, int bussinessType, JSONArray itemBriefInfo,
                           boolean isChecked) {
        ExpenseTypeName = expenseTypeName;
        Caption = caption;
        this.arriveTime = arriveTime;
        this.taskId = taskId;
        DisplayNumber = displayNumber;
        FlowInitiator = flowInitiator;
        this.canApprove = canApprove;
        this.canBatchApprove = canBatchApprove;
        this.isApproveNode = isApproveNode;
        Amount = amount;
        BorrowAmount = borrowAmount;
        BussinessType = bussinessType;
        this.itemBriefInfo = itemBriefInfo;
        this.showCheckbox = showCheckbox;
        this.isChecked = isChecked;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrdStr() {
        return ordStr;
    }

    public void setOrdStr(String ordStr) {
        this.ordStr = ordStr;
    }

    /**
     * ordflag is an int kept apart from the String ordStr. The two are set independently, and
     * nothing here keeps them in step.
     */
    public int getOrdflag() {
        return ordflag;
    }

    public void setOrdflag(int ordflag) {
        this.ordflag = ordflag;
    }

    /**
     * Returns the same value as getIsfalseDo(). The result is an int, not a boolean, despite the
     * is prefix.
     */
    public int isIsfalseDo() {
        return isfalseDo;
    }

    public void setIsfalseDo(int isfalseDo) {
        this.isfalseDo = isfalseDo;
    }

    public boolean isShowCheckbox() {
        return showCheckbox;
    }

    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }

    public String getNextaction() {
        return nextaction;
    }

    public void setNextaction(String nextaction) {
        this.nextaction = nextaction;
    }

    public String getStandBy1() {
        return standBy1;
    }

    public void setStandBy1(String standBy1) {
        this.standBy1 = standBy1;
    }

    public String getExpenseTypeName() {
        return ExpenseTypeName;
    }

    public void setExpenseTypeName(String expenseTypeName) {
        ExpenseTypeName = expenseTypeName;
    }

    public String getCaption() {
        return Caption;
    }

    public void setCaption(String caption) {
        Caption = caption;
    }


    public String getDisplayNumber() {
        return DisplayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        DisplayNumber = displayNumber;
    }

    public String getFlowInitiator() {
        return FlowInitiator;
    }

    public void setFlowInitiator(String flowInitiator) {
        FlowInitiator = flowInitiator;
    }

    /**
     * May return null because the field is a Double. Unboxing the result into a double without a
     * check throws NullPointerException.
     */
    public Double getAmount() {
        return Amount;
    }

    public void setAmount(Double amount) {
        Amount = amount;
    }

    public Double getBorrowAmount() {
        return BorrowAmount;
    }

    public void setBorrowAmount(Double borrowAmount) {
        BorrowAmount = borrowAmount;
    }


    /**
     * Returns the code as stored; nothing limits it to the listed codes. A value of 0 means it was
     * never set.
     */
    public int getBussinessType() {
        return BussinessType;
    }

    public void setBussinessType(int bussinessType) {
        BussinessType = bussinessType;
    }

    public int getIsfalseDo() {
        return isfalseDo;
    }

    public String getArriveTime() {
        return arriveTime;
    }

    public void setArriveTime(String arriveTime) {
        this.arriveTime = arriveTime;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public boolean isCanApprove() {
        return canApprove;
    }

    public void setCanApprove(boolean canApprove) {
        this.canApprove = canApprove;
    }

    public boolean isCanBatchApprove() {
        return canBatchApprove;
    }

    public void setCanBatchApprove(boolean canBatchApprove) {
        this.canBatchApprove = canBatchApprove;
    }

    public boolean isApproveNode() {
        return isApproveNode;
    }

    public void setApproveNode(boolean isApproveNode) {
        this.isApproveNode = isApproveNode;
    }

    /**
     * Returns the stored array itself, so changes made through the returned JSONArray show up in
     * this item.
     */
    public JSONArray getItemBriefInfo() {
        return itemBriefInfo;
    }

    public void setItemBriefInfo(JSONArray itemBriefInfo) {
        this.itemBriefInfo = itemBriefInfo;
    }
}
