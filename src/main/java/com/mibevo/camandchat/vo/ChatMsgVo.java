/*
 * A plain holder for one chat message: each field has a getter and setter that store and return
 * the value as given, with no checks or conversions, so callers fill it field by field.
 */
package com.mibevo.camandchat.vo;

/**
 * 채팅 메시지 (type 1: 보낸 메시지, 0: 받은 메시지)
 */
public class ChatMsgVo {
    /**
     * A byte that starts at 0 until setType is called, so a message whose type is never set reads
     * as received under the class's convention.
     */
    private byte type;
    /**
     * Every String field starts as null until its setter runs, so readers must handle null for any
     * value not filled in.
     */
    private String message_key;
    private String file_name;
    private String from_user_id;
    private String memo;
    private String reg_date;
    private String to_user_id;
    private String read_yn;
    private String top_day;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getMessage_key() {
        return message_key;
    }

    public void setMessage_key(String message_key) {
        this.message_key = message_key;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getFrom_user_id() {
        return from_user_id;
    }

    public void setFrom_user_id(String from_user_id) {
        this.from_user_id = from_user_id;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getReg_date() {
        return reg_date;
    }

    public void setReg_date(String reg_date) {
        this.reg_date = reg_date;
    }

    public String getTo_user_id() {
        return to_user_id;
    }

    public void setTo_user_id(String to_user_id) {
        this.to_user_id = to_user_id;
    }

    public String getRead_yn() {
        return read_yn;
    }

    public void setRead_yn(String read_yn) {
        this.read_yn = read_yn;
    }

    public String getTop_day() {
        return top_day;
    }

    public void setTop_day(String top_day) {
        this.top_day = top_day;
    }
}
