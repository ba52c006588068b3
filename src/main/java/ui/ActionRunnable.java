/*
 * Runs one of several actions, chosen by kind. Kind 0 opens a toolbar's overflow menu, 1 shows the
 * custom sleep timer dialog, 2 handles a closed web socket, and any other value handles a new
 * connection. The payload must have the type that the chosen branch casts it to, or run throws
 * ClassCastException. The disconnect branch may post a quick retry and return early. Otherwise it
 * stores the close code and reason and disconnects the service, after first scheduling
 * ReconnectWorker if the service still runs. The connected branch resets the retry count that the
 * disconnect branch reads.
 */
package ui;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.torlalor.macroon.DebugLog;
import com.torlalor.macroon.DialogCancelListener;
import com.torlalor.macroon.InputDialogButtonListener;
import com.torlalor.macroon.InputDialogOkListener;
import com.torlalor.macroon.MainActivity;
import com.torlalor.macroon.R;
import com.torlalor.macroon.ReconnectWorker;
import com.torlalor.macroon.RoonExtService;
import com.torlalor.macroon.RoonWebSocketThread;
import com.torlalor.macroon.RoonWebSocketThread.RoonWebSocketClient;
import com.torlalor.macroon.ServiceActionTask;
import com.torlalor.macroon.SleepTimerInputListener;
import com.torlalor.macroon.SleepTimerMenuListener;


public final class ActionRunnable implements Runnable {

  public final Object payload;
  /**
   * Selects the branch in run; every value other than 0, 1 and 2 takes the connected branch.
   */
  public final int kind;

  public ActionRunnable(Object payload, int kind) {
    this.kind = kind;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        ((Toolbar) payload).showOverflowMenu();
        break;
      case 1: {
        // Shows the dialog for entering a custom sleep timer duration
        SleepTimerMenuListener listener = (SleepTimerMenuListener) payload;
        MainActivity activity = listener.activity;
        boolean standby = listener.standbyChecked;
        boolean fadeout = listener.fadeoutChecked;
        // When a previous custom duration is stored, it prefills the field with the cursor after
        // its last character.
        final String customTime = activity.getSharedPreferences("AppData", Context.MODE_PRIVATE)
            .getString("sleep_timer_custom_time", "");
        final String title = activity.getString(R.string.menu_sleep_timer);
        final String helpText = activity.getString(R.string.set_custom_sleep_timer);
        final String hint = activity.getString(R.string.minutes);
        SleepTimerInputListener onOk =
            new SleepTimerInputListener(activity, standby, fadeout);
        // Without a title string no dialog is shown at all.
        if (title != null) {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setTitle(title);
          LayoutInflater inflater = activity.getLayoutInflater();
          View view = inflater.inflate(R.layout.enter_something_dlg, null);
          builder.setView(view);
          if (helpText != null && !helpText.isEmpty()) {
            TextView vh = view.findViewById(R.id.tv_help_something);
            if (vh != null) {
              vh.setText(helpText);
            }
          }

          EditText et = view.findViewById(R.id.edit_something);
          if (et != null) {
            if (customTime != null && !customTime.isEmpty()) {
              et.setText(customTime);
              et.setSelection(customTime.length(), customTime.length());
            }

            if (hint != null) {
              et.setHint(hint);
            } else {
              et.setHint("");
            }

            // The keyboard offers digits for minutes.
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            et.requestFocus();
          }
          final String okLabel = activity.getString(R.string.ok);
          // Both OK listeners get the field and the same onOk, which carries the stand-by and
          // fade-out choices taken from the menu listener.
          InputDialogOkListener okListener = new InputDialogOkListener(et, onOk);
          builder.setPositiveButton(okLabel, okListener);
          final String cancelLabel =
              activity.getString(R.string.cancel);
          DialogCancelListener cancelListener = new DialogCancelListener();
          builder.setNegativeButton(cancelLabel, cancelListener);

          AlertDialog dialog = builder.create();
          // The keyboard opens together with the dialog.
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
          dialog.show();

          // Setting the positive button's click listener after show(), once the button exists,
          // replaces the handler that would close the dialog on its own; the new listener gets the
          // dialog so it can dismiss it itself.
          final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
          okButton.setOnClickListener(
              new InputDialogButtonListener(et, onOk, dialog));

        }
        break;
      }
      case 2: {
        RoonWebSocketThread thread = (RoonWebSocketThread) payload;
        RoonExtService service = thread.service;
        if (service != null) {
          int code = thread.closeCode;
          String reason = thread.closeReason;
          service.showMessage(null, null);
          // Poll and command timers are stopped first so they do not outlive the closed
          // connection.
          service.cancelPollTimer();
          service.cancelCommandTimer();
          DebugLog.log("RoonExtService", "disconnected: code = " + code + ", reason = " + reason);
          // Reconnecting is considered only when a connection was set. It is cleared under
          // the service lock, and never after the service is stopped. A connection test does
          // not retry.
          if (service.socketClient != null) {
            synchronized (service.lock) {
              service.socketClient = null;
            }
            if (RoonExtService.isRunning) {
              if (!service.testConnection) {
                int attempts = service.retryCount;
                // A couple of quick retries before handing over to the worker
                if (attempts < 2) {
                  // The delay grows with the attempt count: the first retry waits 1 ms and the
                  // second 1001 ms; after that ReconnectWorker takes over.
                  long delay = attempts * 1000L + 1L;
                  DebugLog.log("RoonExtService", "waiting " + delay + "ms...");
                  service.retryCount++;
                  (service.reconnectHandler = new Handler())
                      .postDelayed(service.reconnectTask = new ServiceActionTask(service, 3), delay);
                  // Returning here skips disconnect(), so the close code and reason are not stored
                  // for this drop.
                  return;
                }
              }
              // Reached after two quick retries or during a connection test; disconnect() still
              // runs below after scheduling.
              ReconnectWorker.schedule(service);
            }
          }
          service.disconnectCode = code;
          service.disconnectReason = reason;
          service.disconnect();
        }
        break;
      }
      default: {
        RoonWebSocketClient client = (RoonWebSocketClient) payload;
        RoonWebSocketThread parent = client.thread;
        RoonExtService service = parent.service;
        if (service != null) {
          DebugLog.log("RoonExtService", "connected...");
          // A successful connection resets the counter, so the next drop starts again with quick
          // retries.
          service.retryCount = 0;
          // Images are requested only while the activity exists, and through the current service
          // instance rather than the one that owns this socket.
          if (MainActivity.instance != null) {
            RoonExtService current = RoonExtService.instance;
            if (current != null) {
              current.requestQueueImages(3);
            }
          }
        }
        break;
      }
    }
  }
}
