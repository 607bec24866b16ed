/*
 * Describes one private message and the SQLite table that stores it. The string constants name the
 * columns, and CREATE_SQL builds the table from them. The bean fields hold one row's values, while
 * msgType is not a column and starts as COMMON.
 */
package com.dangdang.ReaderHD.domain;

public class PersonalMsg {

    public static final String ID = "_id";
    public static final String USER = "user_identity";
    public static final String CONTENT = "content";
    public static final String ISLOOK = "islook";
    public static final String LONGDATE = "longdate";
    public static final String TABLE_NAME = "msgs";
    /**
     * _id autoincrements. Every other column is declared varchar, including LONGDATE and ISLOOK,
     * which here map to the long longDate and the boolean isLook, so code moving rows in or out
     * has to convert them.
     */
    public static final String CREATE_SQL = "CREATE TABLE "
            + TABLE_NAME
            + "("
            + ID
            + " integer primary key autoincrement, "
            + USER
            + " varchar(1000),"
            + CONTENT
            + " varchar(2000)," + ISLOOK + " varchar(100)," + LONGDATE + " varchar(1000))";
    
    // 私信内容
    private String msgContent;
    
    // 时间
    private long longDate;
    
    // id
    private int msgId;
    
    // 用户
    private String user;

    // 是否看过
    private boolean isLook;

    // 信件类型
    private PMsgType msgType = PMsgType.COMMON;

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public PMsgType getMsgType() {
        return msgType;
    }

    public void setMsgType(PMsgType msgType) {
        this.msgType = msgType;
    }

    /**
     * Only these two kinds exist, and COMMON is the default for every new instance.
     */
    public enum PMsgType {
        COMMON, DYNAMIC_MORE

    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    // 是否看过
    public boolean isLook() {
        return isLook;
    }

    public void setLook(boolean isLook) {
        this.isLook = isLook;
    }

    public long getLongDate() {
        return longDate;
    }

    public void setLongDate(long longDate) {
        this.longDate = longDate;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
