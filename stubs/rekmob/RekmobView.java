package rekmob;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner view; ads are not rebuilt. It only marks the ad's place
 * on the screen and logs the interstitials the app asks for.
 */
public class RekmobView extends TextView {

    public RekmobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Reklam");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
    }

    public void showInterstitial(String reason) {
        System.out.println("ad stand-in: interstitial asked (" + reason + ")");
    }
}
