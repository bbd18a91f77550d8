package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * Asks the user to confirm one action on a request (approve, review, revoke or reject) and takes
 * an optional comment that the caller sends with it. When items are given, a spinner above the
 * comment offers them, and choosing one puts its text into the comment, which the user can still
 * edit. Confirm calls onConfirmed with the action; cancel, back or a tap outside calls
 * onCancelled. The listener dismisses the dialog itself.
 */
public class ActionDialog {

    private final AlertDialog dialog;
    private final EditText commentView;

    public ActionDialog(Context context, String title, final String action, List<String> items, final Listener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);

        commentView = new EditText(context);
        commentView.setHint("Comment");
        commentView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        if (items != null && items.size() > 0) {
            final Spinner spinner = new Spinner(context);
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    commentView.setText(adapter.getItem(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            layout.addView(spinner);
        }
        layout.addView(commentView);

        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage("Do you want to " + action + " this request?")
                .setView(layout)
                .setPositiveButton(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onConfirmed(action);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancelled();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.onCancelled();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * The comment as typed, trimmed; empty when nothing was entered.
     */
    public String getComment() {
        return commentView.getText().toString().trim();
    }

    public interface Listener {
        void onCancelled();

        void onConfirmed(String action);
    }
}
