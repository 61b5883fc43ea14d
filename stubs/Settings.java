import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside SMS billing SDK (the purchase module the game holds as
 * GameCanvas.settings). The real module sends a premium SMS and reports whether it was paid; this
 * one sends nothing and always answers unpaid, so a purchase never reaches doneStep. Only a test's
 * own call to setPaid(true) can make it answer paid.
 *
 * Steps: 1 asks whether to buy the chosen entry, confirmStep (3) asks to send the SMS, doneStep (4)
 * is a paid purchase (the game records it and moves on to idleStep), idleStep (5) shows the result.
 */
public class Settings
{
    public static int defaultMode = 0;
    private static final String[] NAMES = { "游戏道具", "双倍金钱", "三倍经验", "御剑飞行" };
    private static final String[] TEXTS = {
        "购买游戏道具。#r本服务通过发送短信购买，信息费由运营商代收。",
        "双倍金钱：购买后战斗获得的金钱加倍。#r本服务通过发送短信购买，信息费由运营商代收。",
        "三倍经验：购买后战斗获得的经验变为三倍。#r本服务通过发送短信购买，信息费由运营商代收。",
        "御剑飞行：购买后可以在地图上飞行。#r本服务通过发送短信购买，信息费由运营商代收。"
    };
    private static boolean paid = false;

    public int step = 0;
    public int confirmStep = 3;
    public int doneStep = 4;
    public int idleStep = 5;
    private byte choice;
    private boolean failed;

    /**
     * Only tests call this: it says whether the next purchase is paid.
     */
    static void setPaid( boolean p )
    {
        paid = p;
    }

    public String getText( byte choice )
    {
        return TEXTS[choice];
    }

    /**
     * Chooses the entry to buy and starts at step 1. mode is the SDK's purchase mode (0 here).
     */
    public void setChoice( byte choice, int mode )
    {
        this.choice = choice;
        failed = false;
        step = 1;
    }

    /**
     * Sends the purchase: paid goes to doneStep, unpaid shows the failure at idleStep.
     */
    public void confirm()
    {
        if ( paid )
        {
            step = doneStep;
        }
        else
        {
            failed = true;
            step = idleStep;
        }
    }

    public void cancel()
    {
        step = 0;
    }

    public void paint( Graphics g )
    {
        int w = g.getClipX() + g.getClipWidth();
        int h = g.getClipY() + g.getClipHeight();
        String text;
        if ( step == 1 )
        {
            text = "购买" + NAMES[choice] + "？";
        }
        else if ( step == confirmStep )
        {
            text = "发送短信购买" + NAMES[choice] + "？";
        }
        else if ( failed )
        {
            text = "购买失败，未能付费。";
        }
        else
        {
            text = "购买成功：" + NAMES[choice];
        }
        g.setColor( 0xffffff );
        g.drawString( text, w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE );
        g.drawString( "确定", 0, h, Graphics.LEFT | Graphics.BOTTOM );
        if ( step == 1 || step == confirmStep )
        {
            g.drawString( "返回", w, h, Graphics.RIGHT | Graphics.BOTTOM );
        }
    }
}
