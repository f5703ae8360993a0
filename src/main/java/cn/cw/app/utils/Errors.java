/*
 * Each error's code is 1000 plus its declaration position, so ERROR_SERVER is 1000 and
 * ERROR_WRITE_EXCEPTION is 1005; inserting or reordering constants changes codes.
 */
package cn.cw.app.utils;

/**
 * 错误的枚举
 */
public enum Errors {
    ERROR_SERVER("服务器异常"),
    ERROR_NO_CODE("返回数据格式错误"),
    ERROR_UNKNOWN_CONTENT("不识别的内容类型"),
    ERROR_DATA_NULL("数据内容为空"),
    ERROR_EXCEPTION("读取异常"),

    ERROR_WRITE_EXCEPTION("保存文件失败");

    private String msg;

    Errors(String msg) {
        this.msg = msg;
    }

    public int getCode() {
        return 1000 + ordinal();
    }

    public String getMsg() {
        return msg;
    }
}
