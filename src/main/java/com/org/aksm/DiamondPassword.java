/*
 * Either manages the secondary password (manage) or gates the diamond ledger behind it. load()
 * reads whether a password exists, then form() builds a current-password field when one exists,
 * plus new and confirm fields when setting. Setting calls /agent/set-pwd and, unless managing,
 * then /agent/unlock, whose ticket is passed to account.diamondLedger after leaving this screen.
 * Callbacks check activity.visible()==this, so responses arriving after navigation are ignored.
 */
package com.org.aksm;

import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

// 设置或验证二级密码后，把票据交给账户页打开钻石明细。

final class DiamondPassword extends AccountScreen {
    final AccountPages account; final boolean manage;
    DiamondPassword(MainActivity activity, AccountPages account, boolean manage) {
        super(activity, manage ? "二级密码" : "钻石明细"); this.account=account; this.manage=manage;
    }
    void load() {
        body.removeAllViews();
        note("正在读取密码状态…");
        activity.api.get("/agent", response -> { if(activity.visible()==this)form(response.optBoolean("has_pwd")); }, message -> {
            if(activity.visible()!=this)return; body.removeAllViews(); note(message); primary("重试",this::load);
        });
    }
    /**
     * digits=true adds an 8-character cap; disabling state saving keeps typed passwords out of
     * saved view state.
     */
    EditText digits(String hint,boolean digits){EditText edit=input(hint,digits?"4 至 8 位数字":"请输入二级密码",true);edit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);edit.setSaveEnabled(false);if(digits)edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});return edit;}
    void form(boolean has) {
        body.removeAllViews();
        // manage=false with an existing password shows only the current field and just unlocks.
        boolean set=manage||!has;
        note(!has?"首次查看钻石明细，请先设置二级密码。":manage?"验证原二级密码后即可修改。":"请输入二级密码查看钻石流水。");
        EditText current=has?digits(set?"原二级密码":"二级密码",false):null;
        EditText next=set?digits("新二级密码",true):null;
        EditText repeat=set?digits("确认新密码",true):null;
        TextView error=note("");
        TextView action=primary(set?this.manage?"保存二级密码":"保存并查看":"解锁查看",()->{});
        action.setOnClickListener(view->{
            String old=has?current.getText().toString():"";
            // When only unlocking, the current password itself is verified.
            String value=set?next.getText().toString():old;
            if(has&&old.isEmpty()){error.setText("请输入原有二级密码");return;}
            if(set&&!value.matches("[0-9]{4,8}")){error.setText("新密码须为 4 至 8 位数字");return;}
            if(set&&!value.equals(repeat.getText().toString())){error.setText("两次输入的新密码不一致");return;}
            action.setEnabled(false);error.setText("正在验证…");
            // Shared failure handler that re-enables the button and shows the message, used by
            // both requests.
            NativeApi.Failed fail=message->{if(activity.visible()!=this){return;}action.setEnabled(true);error.setText(message);};
            Runnable verify=()->activity.api.send("POST","/agent/unlock",NativeApi.body("pwd",value),ticketResponse->{
                if(activity.visible()!=this)return;String ticket=ticketResponse.optString("ticket");
                if(ticket.isEmpty()){fail.receive("验证失败，请重试");return;}
                ((InputMethodManager)activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(),0);
                // Leaves this screen before opening the ledger with the ticket.
                activity.onBackPressed();account.diamondLedger(ticket);
            },fail);
            if(!set){verify.run();return;}
            activity.api.send("POST","/agent/set-pwd",NativeApi.body("old_pwd",old,"new_pwd",value),saved->{
                if(activity.visible()!=this)return;
                if(manage){
                    activity.toast("二级密码已保存");activity.onBackPressed();
                } else verify.run();
            },fail);
        });
    }
}
