/*
 * Edits one account profile field, chosen by key. "avatar_key" shows a grid of avatar choices;
 * "nickname" or any other key shows a text field with a live count against a limit. The save
 * button validates the text, sends a PATCH with the key and value, and on success closes the
 * screen. Whether edit is null is what tells save() which mode it is in.
 */
package com.org.aksm;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class AccountProfileEditor extends AccountScreen {

    private final String key;
    private final TextView save;
    private final LinearLayout[] choices = new LinearLayout[AccountAvatar.KEYS.length];
    private EditText edit;
    private TextView count;
    private String selected;

    /**
     * key must not be null: the title check is null-tolerant, but key.equals below is not. Any key
     * other than the two named ones is handled as the multi-line bio.
     */
    AccountProfileEditor(MainActivity activity, JSONObject user, String key) {
        super(activity, "avatar_key".equals(key) ? "更换头像" : "nickname".equals(key) ? "修改昵称" : "编辑简介");
        this.key = key;
        if (key.equals("avatar_key")) {
            selected = user.optString(key, "fruit");
            avatars();
        } else {
            boolean nick = key.equals("nickname");
            edit = input(nick ? "昵称" : "个人简介", nick ? "输入昵称" : "写几句介绍自己", false);
            if (!nick) {
                edit.setSingleLine(false);
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                edit.setMinLines(4);
                edit.setMaxLines(8);
                edit.setGravity(Gravity.TOP | Gravity.START);
            }
            edit.setText(user.optString(key));
            edit.setSelection(edit.length());
            count = note("");
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int changed) { counter(); }
                @Override
                public void afterTextChanged(Editable s) {}
            });
            counter();
        }
        save = primary("保存", this::save);
    }

    /**
     * Six keys at three per row give two rows, and a new row starts whenever i is a multiple of 3.
     * Zero width with weight 1 splits each row into equal thirds.
     */
    private void avatars() {
        LinearLayout box = group("选择头像");
        LinearLayout row = null;
        for (int i = 0; i < AccountAvatar.KEYS.length; i++) {
            if (i % 3 == 0) {
                row = activity.row();
                activity.pad(row, 4, 5);
                box.addView(row);
            }
            LinearLayout item = activity.column();
            item.setGravity(Gravity.CENTER);
            choices[i] = item;
            AccountAvatar avatar = new AccountAvatar(activity);
            avatar.setKey(AccountAvatar.KEYS[i]);
            item.addView(avatar, new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)));
            TextView label = activity.text(AccountAvatar.LABELS[i], 13, Color.WHITE, false);
            label.setPadding(0, activity.dp(5), 0, 0);
            item.addView(label);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(88), 1);
            params.setMargins(activity.dp(3), 0, activity.dp(3), 0);
            row.addView(item, params);
            // The key is copied per iteration so each click listener selects its own avatar.
            String value = AccountAvatar.KEYS[i];
            item.setOnClickListener(view -> {
                selected = value;
                markSelected();
            });
            item.setFocusable(true);
        }
        markSelected();
    }

    /**
     * If the stored key matches none of KEYS, no choice is highlighted until the user taps one.
     */
    private void markSelected() {
        for (int i = 0; i < choices.length; i++) {
            boolean on = AccountAvatar.KEYS[i].equals(selected);
            choices[i].setBackground(on ? shape(0xff584526, 12, false) : ripple(0xff1b1b20, 12));
            choices[i].setSelected(on);
            choices[i].setContentDescription(AccountAvatar.LABELS[i] + (on ? "，已选中" : ""));
        }
    }

    private int limit() {
        return key.equals("nickname") ? 24 : 160;
    }

    /**
     * Code points are counted so characters outside the BMP count once. For example, "ab" plus one
     * emoji is 4 chars but 3 code points. Going over the limit only recolours the count; typing is
     * never blocked.
     */
    private void counter() {
        String value = edit.getText().toString();
        int length = value.codePointCount(0, value.length());
        count.setText(length + " / " + limit() + " 字");
        count.setTextColor(length > limit() ? 0xffffa294 : 0xffb2b0bb);
    }

    /**
     * In avatar mode the selected key is sent unchecked. In text mode the trimmed text is checked:
     * a nickname must be non-empty and at most 24 code points, while a bio may be empty but at
     * most 160.
     */
    private void save() {
        String value = edit == null ? selected : edit.getText().toString().trim();
        if (edit != null && ((key.equals("nickname") && value.isEmpty()) || value.codePointCount(0, value.length()) > limit())) {
            edit.setError(key.equals("nickname") ? "昵称需为 1 至 24 字" : "简介最多 160 字");
            return;
        }
        // The button stays disabled until a callback answers, which stops repeat requests.
        save.setEnabled(false);
        save.setText("正在保存…");
        activity.api.send("PATCH", "/account/profile", NativeApi.body(key, value), object -> {
            // The reply is ignored if this screen is no longer the visible one, because the user
            // may have left before it arrived.
            if (activity.visible() != this) return;
            save.setEnabled(true);
            save.setText("保存");
            // A reply with no "user" object is treated as not saved, and the screen stays open so
            // the user can retry.
            if (object.optJSONObject("user") == null) {
                activity.toast("未收到已保存的账号资料，请重试");
                return;
            }
            if (edit != null) {
                // The keyboard is hidden while edit still has a window token, before going back
                // removes this screen.
                InputMethodManager input = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (input != null) input.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
            activity.onBackPressed();
            activity.toast("已保存");
        }, message -> {
            if (activity.visible() != this) return;
            save.setEnabled(true);
            save.setText("保存");
            activity.toast(message);
        });
    }
}
