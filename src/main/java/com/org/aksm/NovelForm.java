/*
 * Builds the story-creation screen as one vertical layout: a fixed top bar over a scrolling
 * column. Every section is appended to that column through add, so the order of calls in the
 * constructor is the order on screen. Two multi-line prompts for characters and plot, an optional
 * genre chip row and a word-count field feed a single draft request. openDraft reads them all and
 * hands the assembled text to a TechEditor pushed on the activity. The selected genre is the only
 * state kept outside the views, and both the chip handlers and openDraft use it.
 */
package com.org.aksm;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class NovelForm extends LinearLayout {
    /**
     * Fill color for the bordered panels built by panel; LINE is their 1dp stroke color.
     */
    private static final int SURFACE = 0xc5181819;
    private static final int LINE = 0xff27262a;
    private final MainActivity activity;
    private final LinearLayout content;
    private final EditText people;
    private final EditText plot;
    private final EditText words;
    private final TechPage studio;
    /**
     * Empty means no genre chip is selected. A chip click sets this or, when the same chip is
     * tapped again, clears it back to empty, and openDraft omits the genre line while it is empty.
     */
    private String genre = "";
    /**
     * add, prompt, notes and genres all write into content, so they must only be called after
     * content is assigned during the bar setup.
     */
    NovelForm(final TechPage studio, String title) {
        super(studio.activity);
        this.studio = studio;
        activity = studio.activity;
        setOrientation(VERTICAL); setFocusableInTouchMode(true); setBackgroundColor(0xff0b0b0b);
        FrameLayout bar = new FrameLayout(activity);
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xff0d1b2a,0xff0e111a,0xff1a1330}));
        // The scroll view gets zero height with weight 1, so it takes all the height left under
        // the 46dp bar. Every later section goes into content, not into this layout directly.
        TextView back=center("‹",30,Color.WHITE); back.setContentDescription("返回"); back.setOnClickListener(new OnClickListener(){public void onClick(View v){activity.onBackPressed();}}); bar.addView(back,new FrameLayout.LayoutParams(activity.dp(48),-1,Gravity.START)); bar.addView(center(title,18,Color.WHITE),new FrameLayout.LayoutParams(-2,-1,Gravity.CENTER)); TextView works=center("我的作品",13,0xffffcf31); works.setOnClickListener(new OnClickListener(){public void onClick(View v){studio.works();}}); bar.addView(works,new FrameLayout.LayoutParams(activity.dp(78),-1,Gravity.END)); addView(bar,new LayoutParams(-1,activity.dp(46))); ScrollView scroll=new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); content=activity.column(); activity.pad(content,14,8); content.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff121422,0xff0b0b0b,0xff0b0b0b})); scroll.addView(content); addView(scroll,new LayoutParams(-1,0,1));
        content.addView(activity.text("让你的灵感成为故事",20,Color.WHITE,true)); add(activity.text("描述故事情节，AI为你创作专属小说",13,0xffaaaaaf,false),6);
        // Both buttons start visible. The callback given to bind hides the tutorial button when
        // the tool has no tutorial_image, and hides the sample button only when both example_image
        // and example_prompt are empty.
        people=prompt("人物设定","例如：勇敢善良的少年，和一位神秘的旅行者",200); plot=prompt("故事描述","例如：一个平凡少年意外获得预知未来的能力，却为现状所困……",300); final TechPage.Tool tool=TechPage.Tool.STORY; final View help=activity.button("新手教程",()->activity.studioDisplay.info(tool,true,"请填写人物和故事描述")), sample=activity.button("生成效果示例",()->activity.studioDisplay.info(tool,false,"暂无结果预览")); add(help,8); add(sample,8); activity.studioDisplay.bind(this,()->{help.setVisibility(activity.studioDisplay.field(tool,"tutorial_image").isEmpty()?GONE:VISIBLE); sample.setVisibility(activity.studioDisplay.field(tool,"example_image").isEmpty()&&activity.studioDisplay.field(tool,"example_prompt").isEmpty()?GONE:VISIBLE);}); 
        // Text that does not parse as an int, including an empty field, counts as 0. So the quote
        // gets null outside 1..10000, "default" up to 1000 and "long" above that: 1500 selects
        // "long" and 12000 selects null. setText("1000") runs before the watcher is attached, so
        // it triggers no select call.
        notes(); genres(); add(label("小说字数","必填",0xffffcf31),16); words=new EditText(activity); words.setSingleLine(true); words.setInputType(InputType.TYPE_CLASS_NUMBER); words.setTextSize(14); words.setTextColor(Color.WHITE); words.setSelectAllOnFocus(true); words.setText("1000"); panel(words,SURFACE); activity.pad(words,12,10); add(words,6); final StudioQuote quote=new StudioQuote(activity,"story","default"); words.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int i,int c,int a){}public void onTextChanged(CharSequence s,int i,int c,int a){int n=0;try{n=Integer.parseInt(s.toString());}catch(NumberFormatException ignored){}quote.select(n<1||n>10000?null:n<=1000?"default":"long");}public void afterTextChanged(Editable e){}}); add(quote,15); final TextView go=center("开始生成",16,0xff948c7e); go.setBackground(activity.shape(0xff352f27,5)); go.setEnabled(false); activity.pad(go,0,12); add(go,8); TextView draft=center("编辑本机故事手稿  ›",14,0xffffcf31); draft.setOnClickListener(new OnClickListener(){public void onClick(View v){openDraft();}}); activity.pad(draft,0,13); add(draft,4);
    }
    /**
     * Shared by the bar, the chips, the arrow and the buttons; it gives a non-bold activity text
     * view centered gravity.
     */
    private TextView center(String text,int size,int color){TextView t=activity.text(text,size,color,false); t.setGravity(Gravity.CENTER); return t;}
    /**
     * add is the only path into content and gives each section full width and a dp top margin.
     * panel draws a rounded background with the LINE border. label renders a bold title followed
     * by a smaller marker in its own color, such as "必填" in gold or "（选填）" in grey.
     */
    private void add(View v,int top){LayoutParams p=new LayoutParams(-1,-2); p.topMargin=activity.dp(top); content.addView(v,p);} private void panel(View v,int color){GradientDrawable d=activity.shape(color,8); d.setStroke(activity.dp(1),LINE); v.setBackground(d);} private LinearLayout label(String text,String required,int requiredColor){LinearLayout row=activity.row(); row.addView(activity.text(text,16,Color.WHITE,true)); row.addView(activity.text(" "+required,12,requiredColor,false)); return row;}
    // Input length is limited and counted in code points, not chars.
    private EditText prompt(String titleText,String hint,final int max){LinearLayout row=activity.row(); row.addView(label(titleText,"必填",0xffffcf31),new LinearLayout.LayoutParams(0,-2,1)); TextView tool=activity.text("✦  提示词优化  ›",13,0xffffcf31,false); activity.pad(tool,1,5); row.addView(tool); add(row,14); FrameLayout frame=new FrameLayout(activity); panel(frame,SURFACE); add(frame,5); EditText edit=new EditText(activity); edit.setContentDescription(titleText); edit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); edit.setBackgroundColor(0); edit.setTextColor(Color.WHITE); edit.setTextSize(14); edit.setHintTextColor(0xffaaaaaf); edit.setHint(hint); edit.setGravity(Gravity.TOP|Gravity.START); activity.pad(edit,12,10); edit.setFilters(new InputFilter[]{new InputFilter(){public CharSequence filter(CharSequence s,int start,int end,Spanned dst,int dstart,int dend){int left=max-Character.codePointCount(dst,0,dstart)-Character.codePointCount(dst,dend,dst.length()); if(Character.codePointCount(s,start,end)<=left)return null; if(left<=0)return ""; return s.subSequence(start,Character.offsetByCodePoints(s,start,left));}}}); FrameLayout.LayoutParams ep=new FrameLayout.LayoutParams(-1,activity.dp(73)); ep.bottomMargin=activity.dp(20); frame.addView(edit,ep); final TextView count=activity.text("0/"+max,12,0xffaaaaaf,false); activity.pad(count,11,5); frame.addView(count,new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.END)); edit.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int i,int c,int a){}public void onTextChanged(CharSequence s,int i,int c,int a){count.setText(Character.codePointCount(s,0,s.length())+"/"+max);}public void afterTextChanged(Editable e){}}); tool.setOnClickListener(new OnClickListener(){public void onClick(View v){suggest(edit,titleText);}}); return edit;}
    /**
     * Offers three fixed template prefixes for the given field and appends the chosen one to it;
     * section only labels the chooser title.
     */
    private void suggest(final EditText target,String section){
        // Any target other than people gets the plot templates, so only the two fields built in
        // the constructor should be passed in.
        boolean story=target!=people;
        final String[] prompts=story?new String[]{"故事的起因：","最大的阻碍：","结局的转折："}:new String[]{"人物的身份：","最想实现的愿望：","与另一位主角的关系："};
        // A newline is prefixed unless the field is empty or already ends in one, so each template
        // starts on its own line. The whole addition is checked against the same 200 or 300
        // code-point limits the prompt filters use, and a toast refuses it instead of letting the
        // filter cut the template short. Example: 295 code points in the plot plus "\n故事的起因：" (7)
        // makes 302, which exceeds 300 and is refused.
        activity.studioDisplay.choose(TechPage.Tool.STORY,section+" · 提示模板",prompts,prompts,p->{String add=(target.length()==0||target.getText().charAt(target.length()-1)=='\n'?"":"\n")+p; String current=target.getText().toString(); int max=target==people?200:300; if(current.codePointCount(0,current.length())+add.codePointCount(0,add.length())>max){activity.toast("剩余字数不足，请先缩短内容");return;} target.append(add); target.requestFocus(); target.setSelection(target.length());});}
    /**
     * The details text starts GONE. Tapping the header flips it and swaps the arrow glyph, reading
     * the new state from the current visibility rather than from a stored flag.
     */
    private void notes(){final LinearLayout box=activity.column(); panel(box,SURFACE); activity.pad(box,12,2); LinearLayout head=activity.row(); activity.pad(head,0,10); head.addView(activity.text("ⓘ  注意事项",15,Color.WHITE,false),new LinearLayout.LayoutParams(0,-2,1)); final TextView arrow=center("⌄",17,Color.WHITE); head.addView(arrow); box.addView(head); final TextView details=activity.text("1. 人物设定可写身份、目标和人物之间的关系。\n2. 故事描述可写起因、冲突和结局。\n3. 本机故事手稿会保存到“我的作品”。",13,0xffaaaaaf,false); details.setLineSpacing(activity.dp(3),1); activity.pad(details,0,8); details.setVisibility(GONE); box.addView(details); head.setOnClickListener(new OnClickListener(){public void onClick(View v){boolean collapsed=details.getVisibility()==GONE; details.setVisibility(collapsed?VISIBLE:GONE); arrow.setText(collapsed?"⌃":"⌄");}}); add(box,10);} 
    /**
     * Each chip has weight 1 and the scroll view fills its viewport, so chips stretch to share the
     * width when they fit and scroll sideways when they do not. A click toggles genre and then
     * repaints every chip by comparing its text with genre, so at most one appears selected and a
     * second tap deselects all.
     */
    private void genres(){add(label("故事题材","（选填）",0xffaaaaaf),16); HorizontalScrollView scroll=new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false); scroll.setFillViewport(true); final LinearLayout row=activity.row(); scroll.addView(row); String[] names={"都市","玄幻","古风","悬疑","校园","科幻"}; for(final String name:names){TextView chip=center(name,14,Color.WHITE); chip.setSingleLine(); activity.pad(chip,10,7); chip.setBackground(activity.shape(0xff202022,20)); LayoutParams p=new LayoutParams(-2,-2,1); if(row.getChildCount()>0)p.leftMargin=activity.dp(7); row.addView(chip,p); chip.setOnClickListener(new OnClickListener(){public void onClick(View v){genre=genre.equals(name)?"":name; for(int i=0;i<row.getChildCount();i++){TextView other=(TextView)row.getChildAt(i); boolean selected=genre.contentEquals(other.getText()); other.setSelected(selected); other.setTextColor(selected?0xff241d0e:Color.WHITE); other.setBackground(activity.shape(selected?0xffffcf31:0xff202022,20));}}});} add(scroll,10);} 
    /**
     * Fields that are empty after trimming are left out, sections are separated by blank lines,
     * and the final trim drops the trailing newlines. The word count is taken untrimmed and
     * unchecked, so any non-empty entry is included. Example: people "少年", an empty plot, genre
     * "悬疑" and count "1000" give "人物设定：少年\n\n故事题材：悬疑\n目标字数：1000".
     */
    private void openDraft(){StringBuilder request=new StringBuilder(); String peopleText=people.getText().toString().trim(),plotText=plot.getText().toString().trim(); if(!peopleText.isEmpty())request.append("人物设定：").append(peopleText).append("\n\n"); if(!plotText.isEmpty())request.append("故事描述：").append(plotText).append("\n\n"); if(!genre.isEmpty())request.append("故事题材：").append(genre).append("\n"); String count=words.getText().toString(); if(!count.isEmpty())request.append("目标字数：").append(count).append("\n"); TechEditor editor=new TechEditor(studio,TechPage.Tool.STORY,"故事手稿"); editor.prefillStory(request.toString().trim()); activity.push(editor);}
}
