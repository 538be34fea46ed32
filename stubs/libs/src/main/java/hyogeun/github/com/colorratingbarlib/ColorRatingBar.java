/*
 * Stand-in for ColorRatingBar of the colour rating bar library (hyogeun.github.com.colorratingbarlib), which the
 * registry does not serve: a rating bar of stars showing the rating the code sets, which the user can change by touch.
 */
package hyogeun.github.com.colorratingbarlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class ColorRatingBar extends RatingBar {

    public ColorRatingBar(Context context) {
        super(context);
    }

    public ColorRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
