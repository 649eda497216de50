package app.billing;

import su.welnenix.vpn.MainActivity;

public final class StatusTextUpdate implements Runnable{
    public final MainActivity activity;
    public final int generation;
    public final String text;
    public final int color;

    public StatusTextUpdate(MainActivity a,int generation,String text,int color){
        activity=a;
        this.generation=generation;
        this.text=text;
        this.color=color;
    }

    @Override
    public void run(){
        MainActivity a=activity;
        // The update is skipped unless statusToken still equals the generation captured when this
        // was posted.
        if(a.statusToken!=generation)return;
        a.statusView.setText(text);
        a.statusView.setTextColor(color);
        // Starts 4 dp up, then slides to 0 and fades in over 210 ms.
        a.statusView.setTranslationY(-a.dp(4));
        a.statusView.animate().alpha(1f).translationY(0f).setDuration(210).start();
    }
}
