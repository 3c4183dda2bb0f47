/*
 * A support chat panel that connects when attached to a window: connect reads /chat/status, then,
 * for a signed-in user, /auth/me, and open posts /chat/open with a visitor id kept in preferences.
 * After that, poll asks /chat/poll for messages newer than last, and send posts /chat/send. Every
 * network callback captures the generation current when its request started and is dropped once
 * generation has moved on. visitor being non-null means a session is open and the send button may
 * be enabled.
 */
package com.org.aksm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;

final class ProfileSupport extends LinearLayout {
    /**
     * The handler runs on the main looper, so retries it schedules run on the UI thread, and
     * removeCallbacksAndMessages(null) cancels every pending retry at once.
     */
    private final MainActivity activity; private final Handler clock = new Handler(Looper.getMainLooper());
    private final TextView info, send; private final LinearLayout log; private final ScrollView scroll; private final EditText input;
    // generation is bumped on every reconnect and detach so that stale callbacks are ignored
    private int last, generation; private boolean sending; private String visitor;
    ProfileSupport(MainActivity activity) { super(activity); this.activity=activity; setOrientation(VERTICAL); setBackgroundColor(0xFF0B0B0D); activity.pad(this,12,8);
        activity.heading(this,"在线客服",true); info=activity.text("正在连接…",13,0xFFAAAAAF,false); activity.pad(info,0,7); addView(info);
        scroll=new ScrollView(activity); log=activity.column(); scroll.addView(log); addView(scroll, new LayoutParams(-1,0,1));
        LinearLayout row=activity.row(); input=new EditText(activity); input.setTextColor(-1); input.setHintTextColor(0xFFAAAAAF); input.setMaxLines(4); input.setHint("请输入您的问题…"); row.addView(input,new LayoutParams(0,-2,1)); send=activity.button("发送",this::send); send.setEnabled(false); row.addView(send); addView(row);
        // Tapping the status line retries only while no session is open, for example after failed
        // has shown its retry text.
        info.setOnClickListener(v->{ if(visitor==null) connect(); }); }
    @Override protected void onAttachedToWindow(){ super.onAttachedToWindow(); connect(); }
    /**
     * Bumping generation here makes every in-flight callback fail valid, so nothing touches the
     * views after detach.
     */
    @Override protected void onDetachedFromWindow(){ generation++; clock.removeCallbacksAndMessages(null); super.onDetachedFromWindow(); }
    /**
     * For example, connect raises generation to 3, a detach raises it to 4, and a late
     * /chat/status reply carrying expected 3 is then ignored.
     */
    private boolean valid(int expected){ return generation==expected && isAttachedToWindow(); }
    /**
     * connect takes a new generation itself, so any poll chain from an earlier session stops at
     * its next valid check.
     */
    private void connect(){ int expected=++generation; clock.removeCallbacksAndMessages(null); visitor=null; send.setEnabled(false); info.setText("正在连接…");
        activity.api.get("/chat/status",status->{ if(!valid(expected)) return; if(!status.optBoolean("enabled")){ info.setText("客服暂时离线   "+status.optString("contact")); return; }
            info.setText("服务时间  "+status.optString("work_time")); input.setHint(status.optString("placeholder","请输入您的问题…"));
            // Without a token the stored id is shared under the scope "guest"; a user with id 42
            // gets the scope "user_42", so each account keeps its own conversation.
            if(activity.api.token.isEmpty()) open(expected,"guest"); else activity.api.get("/auth/me",me->{ JSONObject u=me.optJSONObject("user"); if(valid(expected)&&u!=null) open(expected,"user_"+u.optInt("id")); },e->failed(expected,e));
        },e->failed(expected,e)); }
    private void open(int expected,String scope){
        // a random visitor id is kept per account so the conversation survives restarts
        String key="support_pass_"+scope; String pass=activity.getPreferences(Context.MODE_PRIVATE).getString(key,null); if(pass==null){ pass=UUID.randomUUID().toString(); activity.getPreferences(Context.MODE_PRIVATE).edit().putString(key,pass).apply(); }
        // pass may be reassigned above, so this unchanging copy is what the callback can capture.
        String openedVisitor=pass;
        // On success last is reset and the log cleared before the opening messages are appended,
        // so a reconnect rebuilds the history from scratch; polling starts only from here.
        activity.api.send("POST","/chat/open",NativeApi.body("visitor",pass,"page","安卓客户端 / 帮助客服"),data->{ if(!valid(expected)) return; visitor=openedVisitor; last=0; log.removeAllViews(); sending=false; send.setEnabled(true); append(data); poll(expected);},e->failed(expected,e)); }
    private void failed(int expected,String error){ if(valid(expected)){ info.setText(error+"   点击重试"); visitor=null; send.setEnabled(false);} }
    /**
     * The next poll is scheduled only after a reply arrives, so at most one poll is in flight per
     * generation; an error waits 5000 ms instead of 3500 ms and keeps polling rather than ending
     * the session.
     */
    private void poll(int expected){ if(!valid(expected)) return; activity.api.send("POST","/chat/poll",NativeApi.body("visitor",visitor,"after",last),data->{ if(valid(expected)){ append(data); clock.postDelayed(()->poll(expected),3500);} },e->{if(valid(expected)) clock.postDelayed(()->poll(expected),5000);}); }
    /**
     * Items with an id at or below last are skipped, so messages returned by both send and poll
     * appear once: with last at 7 and ids 6, 7 and 8, only 8 is added and last becomes 8.
     * Scrolling is posted so it runs after the new views are laid out.
     */
    private void append(JSONObject data){ boolean changed=false; for(JSONObject item:NativeApi.items(data,"messages")){ int id=item.optInt("id"); if(id<=last)continue; last=id; changed=true; boolean mine="user".equals(item.optString("sender")); TextView v=activity.text((mine?"我":"客服")+"   "+item.optString("time")+"\n"+item.optString("content"),14,0xFFFFFFFF,false); activity.pad(v,12,8); v.setBackground(activity.shape(mine?0xFF4B3D1E:0xFF1C1C20,10)); LayoutParams p=new LayoutParams(-2,-2); p.gravity=mine?Gravity.END:Gravity.START; p.bottomMargin=activity.dp(8f); log.addView(v,p);} if(changed)scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN)); }
    /**
     * The text is trimmed and anything over 500 characters is refused with a toast. expected
     * reuses the current generation without bumping it, so polling continues; the input is cleared
     * only on success, so failed text stays for another try.
     */
    private void send(){ String text=input.getText().toString().trim(); if(visitor==null||sending||text.isEmpty())return; if(text.length()>500){activity.toast("每条消息最多 500 字"); return;} sending=true; send.setEnabled(false); int expected=generation; activity.api.send("POST","/chat/send",NativeApi.body("visitor",visitor,"content",text,"page","安卓客户端 / 帮助客服"),data->{ if(!valid(expected))return; sending=false; send.setEnabled(true); input.setText(""); append(data); },e->{ if(valid(expected)){ sending=false; send.setEnabled(true); activity.toast(e);} }); }
}
