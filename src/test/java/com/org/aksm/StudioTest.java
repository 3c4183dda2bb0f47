/*
 * Tests the studio's creation forms and the works list. Pictures reach a form only through the
 * document picker, which Screen.pick answers with a file. large pads a small PNG to a chosen byte
 * size, so the size limits can be hit without a real large image. Each form checks its text caps,
 * templates and price line, and the works list checks login and its filters by tool and state.
 */
package com.org.aksm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudioTest {
    @After public void close() { Screen.closeAll(); }

    /**
     * Only the file's length matters for the limit checks; setLength stretches the written PNG out
     * to the given number of bytes.
     */
    private static File large(Screen screen, String name, long bytes) throws Exception {
        File file = screen.photo(name, Bitmap.CompressFormat.PNG);
        try (RandomAccessFile grow = new RandomAccessFile(file, "rw")) { grow.setLength(bytes); }
        return file;
    }

    @Test public void theImageFormTakesAPhotoAPromptTemplatesExamplesAndShowsItsPrice() throws Exception {
        Screen screen = new Screen();
        screen.tab(3);
        screen.tap("AI生图");
        // Before login, the form shows its fixed price and time but no balance.
        screen.await(() -> screen.shows("消耗：金币 10") && screen.shows("预计耗时：20秒") && screen.shows("当前余额：未登录"));

        screen.tap("上传参考图片（选填）");
        // 6 MB is over the image form's 5 MB limit, so the pick is refused with a toast.
        Intent request = screen.pick(large(screen, "big.png", 6L * 1024 * 1024));
        assertEquals("image/*", request.getType());
        screen.await(() -> "单张图片不能超过 5 MB".equals(Screen.toast()));
        screen.tap("上传参考图片（选填）");
        screen.pick(screen.photo("photo.jpg", Bitmap.CompressFormat.JPEG));
        screen.await(() -> screen.shows("移除参考图片"));
        screen.tap("移除参考图片");
        assertTrue(screen.shows("点击上传图片"));

        EditText prompt = (EditText) Screen.find(screen.top(), "请输入画面描述");
        prompt.setText("夜".repeat(250));
        // The prompt field keeps only 200 of the 250 characters, and its counter shows the cap.
        assertEquals(200, prompt.length());
        assertTrue(screen.shows("200/200"));
        prompt.setText("");
        screen.tap("提示词优化");
        AlertDialog templates = (AlertDialog) Screen.dialog();
        assertEquals("电影海报", shadowOf(templates).getItems()[0].toString());
        shadowOf(templates).clickOnItem(0);
        assertEquals("电影感海报，强烈光影，中心人物", prompt.getText().toString());
        screen.tap("生成效果示例");
        screen.tap("使用示例描述");
        assertEquals("雨夜街头，霓虹灯下的女主角回眸", prompt.getText().toString());
        screen.tap("新手教程");
        assertTrue(screen.shows("知道了"));
        screen.tap("知道了");
        screen.tap("横版");
        assertTrue(Screen.find(screen.top(), "横版").isSelected());
        assertFalse(Screen.find(screen.top(), "竖版").isSelected());

        // Leaving the form and logging in as viewer lets the video form show a coin balance.
        screen.back();
        screen.loginAsViewer();
        screen.tab(3);
        screen.tap("图生视频");
        screen.await(() -> screen.shows("消耗：待计算") && screen.shows("预计耗时：90秒")
                && Screen.find(screen.top(), words -> words.startsWith("当前余额 ") && words.endsWith(" 金币")) != null);
        screen.tap("10 秒");
        // Choosing 10 seconds turns the pending price into 50 coins.
        assertTrue(screen.shows("消耗：金币 50"));
    }

    @Test public void theFaceFormFillsBothSlotsWithinTheirLimits() throws Exception {
        Screen screen = new Screen();
        screen.tab(3);
        screen.tap("AI换脸");
        String source = "\u9009\u62e9" + "\u539f\u59cb\u7d20\u6750", target = "\u9009\u62e9" + "\u76ee\u6807\u4eba\u8138";
        screen.tap(target);
        // 11 MB is over this form's 10 MB limit.
        screen.pick(large(screen, "face.png", 11L * 1024 * 1024));
        screen.await(() -> "单张图片不能超过 10 MB".equals(Screen.toast()));
        screen.tap(target);
        screen.pick(screen.photo("face.png", Bitmap.CompressFormat.PNG));
        screen.tap(source);
        Intent request = screen.pick(screen.photo("scene.jpg", Bitmap.CompressFormat.JPEG));
        assertEquals("*/*", request.getType());
        String removeSource = "\u79fb\u9664\u539f\u59cb\u7d20\u6750", removeTarget = "\u79fb\u9664\u76ee\u6807\u4eba\u8138";
        screen.await(() -> screen.shows(removeSource) && screen.shows(removeTarget));
        screen.tap(removeTarget);
        assertTrue(screen.shows(target));
        // The price line is awaited, since it may only arrive after the picks.
        screen.await(() -> screen.shows("消耗：金币 20"));
    }

    @Test public void theStoryFormCapsPromptsPricesByLengthAndOpensTheDraftEditor() {
        Screen screen = new Screen();
        screen.tab(3);
        screen.tap("AI小说");
        EditText people = (EditText) Screen.find(screen.top(), "例如：勇敢善良的少年，和一位神秘的旅行者");
        people.setText("少".repeat(230));
        // The people field also caps its text at 200 characters.
        assertEquals(200, people.length());
        people.setText("少年");
        screen.tap("悬疑");
        screen.await(() -> screen.shows("消耗：金币 8"));
        // Fields are listed top to bottom, and the third one is the word count.
        EditText words = screen.fields().get(2);
        words.setText("3000");
        assertTrue(screen.shows("消耗：金币 30"));
        words.setText("20000");
        // A price follows the word count, 3000 words costing 30 coins, while 20000 words leave it
        // pending.
        assertTrue(screen.shows("消耗：待计算"));
        words.setText("1000");
        screen.tap("编辑本机故事手稿  ›");
        assertTrue(screen.top() instanceof TechEditor);
        // The editor opens with a draft built from the people, genre and word count fields.
        assertEquals("人物设定：少年\n\n故事题材：悬疑\n目标字数：1000", ((EditText) Screen.find(screen.top(), "输入你的短剧故事或分场剧本")).getText().toString());
    }

    @Test public void myWorksNeedLoginThenListTheAccountsJobsByToolAndState() {
        Screen screen = new Screen();
        screen.tab(3);
        screen.tap("我的作品");
        assertTrue(screen.shows("登录后可查看账号作品"));
        screen.tap("登录");
        screen.type("请输入账号", "viewer");
        screen.type("请输入密码", "viewer123");
        screen.tap("登录");
        // Logging in from the works page returns to it, and the page lists the viewer's finished
        // image job.
        screen.await(() -> screen.top() instanceof StudioShelfPage
                && Screen.find(screen.top(), words -> words.startsWith("AI生图   成功\n任务号 1  ·  2026-12-15 20:11")) != null);
        screen.tap("图生视频");
        assertTrue(screen.shows("暂无作品"));
        screen.tap("处理中");
        // The video filter has no finished works, and its job appears under the processing state.
        assertTrue(Screen.find(screen.top(), words -> words.startsWith("图生视频   处理中\n任务号 2")) != null);
        screen.tap("本机作品");
        // The local works list reads the device and has nothing here.
        screen.await(() -> screen.shows("暂无本机作品"));
    }
}
