/*
 * Builds its whole content in code, with no layout resource: a vertical LinearLayout holding a
 * title, the explanation text and one button, set as the dialog's content at the end of the
 * constructor.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Explains the app's maps (sites, lock details and requests): what the markers and the blue dot
 * stand for. It has one button, which closes it.
 */
public class MapInfoDialog extends Dialog {

    public MapInfoDialog(Context context) {
        super(context);

        // Converts 16 dp to pixels with the screen density, so on a density of 2.0 the padding is
        // 32 px; the title's bottom gap is half of it.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText("Map Info");
        title.setTextSize(18);
        title.setPadding(0, 0, 0, padding / 2);
        layout.addView(title);

        TextView info = new TextView(context);
        info.setText("Red marker: a site or lock, placed where it was last reported. Tap it to see its name.\n\n"
                + "Blue dot: your own location, shown once location is on and permitted.\n\n"
                + "Lock operations check your location against the site, so keep location on near the lock.");
        layout.addView(info);

        Button close = new Button(context);
        close.setText("OK");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; the caller gets no callback.
                dismiss();
            }
        });
        layout.addView(close);

        setContentView(layout);
    }
}
