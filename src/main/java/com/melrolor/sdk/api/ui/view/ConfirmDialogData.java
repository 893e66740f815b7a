/*
 * Holds the text for a ConfirmDialog. The four strings are fixed when the object is built, while
 * cancelable starts as true and can be changed before the dialog is created.
 */
package com.melrolor.sdk.api.ui.view;

/**
 * 确认框内容：标题、正文、左右按钮文字（右按钮为空时只显示左按钮）
 */
public class ConfirmDialogData {
    private final String title;
    private final String message;
    private final String leftButton;
    private final String rightButton;
    /**
     * Read only when ConfirmDialog is constructed, so changing it afterwards does not affect a
     * dialog that already exists.
     */
    private boolean cancelable = true;

    public ConfirmDialogData(String title, String message, String leftButton, String rightButton) {
        this.title = title;
        this.message = message;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLeftButton() {
        return leftButton;
    }

    public String getRightButton() {
        return rightButton;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }
}
