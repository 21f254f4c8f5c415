/*
 * Builds the two confirmation dialogs of an activity running on Cocos2dxActivity, using the
 * deprecated managed-dialog calls, and wires up their buttons. onCreateDialog picks the content by
 * dialog id and asks the two private listener factories for the button handlers of that same id,
 * so ids 0 and 1 must stay matched across all three switches. Id 0 offers an update: its positive
 * button opens the app's store page and its negative button closes the dialog. Id 1 asks before
 * leaving: its positive button finishes the activity and its negative button closes the dialog.
 */
package jp.ne.renreto.ktouchapr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * ダイアログのハンドリング用Activity.
 */
public class BaseDialogActivity extends Cocos2dxActivity {

    /**
     * The Activity calls this the first time showDialog runs for an id, then keeps the returned
     * dialog and reuses it for later calls with that id, so per-show changes belong in
     * onPrepareDialog.
     */
    @Override
    @Deprecated
    protected Dialog onCreateDialog( int id ) {

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder( this );

        dialog_builder.setTitle( R.string.app_name );

        // Any id other than 0 or 1 falls through the switch and gives a dialog with only the title
        // and no buttons.
        switch( id ) {
            case 0:

                dialog_builder.setMessage( R.string.version_up_message );
                dialog_builder.setPositiveButton( R.string.version_up_message_yes, getPositiveButtonListener( id ) );
                dialog_builder.setNegativeButton( R.string.version_up_message_no, getNegativeButtonListener( id ) );
                break;

            case 1:

                // The finish dialog takes its body from a layout rather than from a message
                // string, so its text and other content are defined in XML.
                LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                View content_view = inflater.inflate( R.layout.dialog_activity_finish, null );
                dialog_builder.setView( content_view );

                // The exit confirmation reuses the update dialog's yes and no labels.
                dialog_builder.setPositiveButton( R.string.version_up_message_yes, getPositiveButtonListener( id ) );
                dialog_builder.setNegativeButton( R.string.version_up_message_no, getNegativeButtonListener( id ) );
                break;

        }

        // create() builds the dialog without showing it; showing it is left to the Activity's
        // managed-dialog handling.
        return dialog_builder.create();
    }

    @Override
    @Deprecated
    protected void onPrepareDialog( int id , Dialog dialog ) {

        // Only the default preparation runs, so a cached dialog is shown unchanged each time.
        super.onPrepareDialog( id, dialog );
    }

    /*--------------------------------------------------------------*/
    /*	PRIVATE		Method											*/
    /*--------------------------------------------------------------*/
    /**
     * ダイアログのOKボタン押下イベントリスナーを取得する。
     */
    private DialogInterface.OnClickListener getPositiveButtonListener(
        int id
    ) {

        // Stays null for any id other than 0 or 1; onCreateDialog only asks for those two.
        DialogInterface.OnClickListener listener = null;

        switch( id ) {
            case 0:
                listener = new DialogInterface.OnClickListener() {
                    /**
                     * ボタンのタップイベントリスナー。
                     */
                    @Override
                    public void onClick(
                        DialogInterface dialog
                        , int which
                    ) {

                        // Opens the app's own store page through the market scheme so the user can
                        // update; without an app that handles this URI, the dialog only closes.
                        Uri uri = Uri.parse("market://details?id=jp.ne.renreto.ktouchapr");
                        // ACTION_VIEW lets the system route the URI to whichever installed app
                        // handles the market scheme.
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        try {
                            startActivity(intent);
                        } catch( ActivityNotFoundException e ) {
                        }
                    }
                };
                break;

            case 1:
                listener = new DialogInterface.OnClickListener() {

                    /**
                     * ボタンのタップイベントリスナー。
                     */
                    @Override
                    public void onClick(
                        DialogInterface dialog
                        , int which
                    ) {
                        // Calls the enclosing activity's finish(), so the positive answer of
                        // dialog 1 closes the whole screen and not just the dialog.
                        finish();
                    }
                };
                break;
        }

        return listener;
    }

    /**
     * ダイアログのキャンセルボタン押下イベントリスナーを取得する。
     */
    private DialogInterface.OnClickListener getNegativeButtonListener(
        int id
    ) {

        DialogInterface.OnClickListener listener = null;

        switch( id ) {
            case 0:
                listener = new DialogInterface.OnClickListener() {
                    /**
                     * ボタンのタップイベントリスナー。
                     */
                    @Override
                    public void onClick(
                        DialogInterface dialog
                        , int which
                    ) {
                        // Closing only the dialog leaves the activity as it is; declining the
                        // update has no other effect.
                        dialog.dismiss();
                    }
                };
                break;

            case 1:
                listener = new DialogInterface.OnClickListener() {
                    /**
                     * ボタンのタップイベントリスナー。
                     */
                    @Override
                    public void onClick(
                        DialogInterface dialog
                        , int which
                    ) {
                        // Declining the exit keeps the activity open, and the cached dialog is
                        // reused on the next back press.
                        dialog.dismiss();
                    }
                };
                break;

        }

        // Null for ids other than 0 or 1, mirroring the positive factory.
        return listener;
    }
}
