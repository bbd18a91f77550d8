package dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * Shows the given strings as a single-choice list and hands the chosen text to the listener. A
 * tap on a choice picks it and closes the dialog; back or a tap outside closes it with no call.
 */
public class SingleChoiceDialog {

    private final Context context;
    private final List<String> choices;
    private ChoiceListener choiceListener;

    public SingleChoiceDialog(Context context, List<String> choices) {
        this.context = context;
        this.choices = choices;
    }

    public void setChoiceListener(ChoiceListener choiceListener) {
        this.choiceListener = choiceListener;
    }

    public void show() {
        final String[] items = choices.toArray(new String[0]);
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (choiceListener != null) {
                            choiceListener.onChoiceSelected(items[which]);
                        }
                    }
                })
                .show();
    }

    public interface ChoiceListener {
        void onChoiceSelected(String choice);
    }
}
