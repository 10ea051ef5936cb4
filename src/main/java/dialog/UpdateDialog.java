package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.model.ConfigData;

/**
 * The update prompt: the config's update title and description with Update and Cancel buttons.
 */
public final class UpdateDialog {

    private UpdateDialog() {
    }

    /**
     * Each button dismisses the dialog, then passes its click (view id btnUpdate or btnCancel) to
     * listener. A forced update can't be cancelled by back or an outside touch.
     */
    public static Dialog create(Activity activity, ConfigData config, View.OnClickListener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(config.getUpdateTitle());
        ((TextView) view.findViewById(R.id.tvDescription)).setText(config.getUpdateDescription());
        Boolean force = config.isForceUpdateApp();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(force == null || !force)
                .create();
        View.OnClickListener onClick = v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        };
        ((Button) view.findViewById(R.id.btnUpdate)).setOnClickListener(onClick);
        ((Button) view.findViewById(R.id.btnCancel)).setOnClickListener(onClick);
        return dialog;
    }
}
