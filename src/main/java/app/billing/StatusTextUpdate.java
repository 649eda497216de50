/*
 * Main-thread status update that applies only while the activity's statusToken still equals its
 * generation, so a newer update supersedes queued older ones.
 */
package app.billing;

import su.welnenix.vpn.MainActivity;

public final class StatusTextUpdate implements Runnable{
    public final MainActivity activity;
    public final int generation;
    public final String text;
    public final int color;

    public StatusTextUpdate(MainActivity activity,int generation,String text,int color){
        this.activity=activity;
        this.generation=generation;
        this.text=text;
        this.color=color;
    }

    @Override
    public void run(){
        if(activity.statusToken!=generation)return;
        activity.statusView.setText(text);
        activity.statusView.setTextColor(color);
        // Starts 4 dp higher and slides down while fading to full opacity over 210 ms.
        activity.statusView.setTranslationY(-activity.dp(4));
        activity.statusView.animate().alpha(1f).translationY(0f).setDuration(210).start();
    }
}
