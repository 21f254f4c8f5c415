/*
 * Runs the game screen: loads the native cocos2d-x library, builds the OpenGL surface and its
 * renderer, and checks once at start-up whether the app's version name matches the one the API
 * reports. onCreate fires an asynchronous version-name request, and its listener compares the
 * remote name with the installed versionName and opens dialog 0 of BaseDialogActivity when they
 * differ. The back key is intercepted to open dialog 1, so it goes through that confirmation
 * instead of closing the activity directly. Only the dialog ids tie this class to its parent,
 * which supplies the contents and buttons.
 */
package jp.ne.renreto.ktouchapr;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.ne.renreto.ktouchapr.net.ApiBase;
import jp.ne.renreto.ktouchapr.net.ApiIfGetVersionName;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class KTouchApp extends BaseDialogActivity{

    static {
        // Runs once when the class is loaded, before any instance exists, so the native library is
        // present before the Cocos2dx classes run; if the library is missing, UnsatisfiedLinkError
        // is thrown here.
        System.loadLibrary("cocos2dcpp");
    }

    /*****************************************************************/
    /*  OVERRIDE       Method                                        */
    /*****************************************************************/
   @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate( savedInstanceState );

        // アップデートが無いかAPIで問い合わせて調べる。
        ApiIfGetVersionName api = new ApiIfGetVersionName( this );
        // The request is asynchronous, so onCreate returns at once and the result arrives later
        // through the listener built by onHTTPResultListener.
        api.requestGetAsync( this, null, new Handler(), onHTTPResultListener(),false,false );
    }

    /**
     * Cocos2dxのViewを作る。
     */
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {

        // Returns a fresh surface; init configures the surface taken from the layout with the same
        // EGL settings, so the two calls should be kept alike.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView( this );

        // RGB565、深度バッファ16bit、ステンシル8bit
        glSurfaceView.setEGLConfigChooser( 5, 6, 5, 0, 16, 8 );

        return glSurfaceView;
    }

    /**
     * Uses the surface declared in the layout instead of creating one, and stores it in the
     * inherited mGLSurfaceView field.
     */
    @Override
    public void init() {

        // レイアウトを設定する
        setContentView( R.layout.activity_ktouchapp );

        // Cocos2dx用Viewの親。
        RelativeLayout layout = (RelativeLayout)findViewById( R.id.cocos2dx_glsurfaceview_area );

        // Cocos2dx用EditText
        ViewGroup.LayoutParams edittext_layout_params = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT
            , ViewGroup.LayoutParams.WRAP_CONTENT );

        // The edit text is created in code, not taken from the layout, and is handed to the
        // surface further down.
        Cocos2dxEditText edittext = new Cocos2dxEditText( this );
        edittext.setLayoutParams( edittext_layout_params );

        // Cocos2dx用Viewを取得する
        mGLSurfaceView = (Cocos2dxGLSurfaceView)this.findViewById( R.id.cocos2dx_glsurfaceview );

        // RGB565、深度バッファ16bit、ステンシル8bit
        mGLSurfaceView.setEGLConfigChooser( 5, 6, 5, 0, 16, 8 );

        // Cocos2dx用Rendererを生成してViewに設定する
        mGLSurfaceView.setCocos2dxRenderer( new Cocos2dxRenderer() );

        // Cocos2dx用EditTextをViewに設定する
        mGLSurfaceView.setCocos2dxEditText( edittext );
    }

    /*****************************************************************/
    /*  PRIVATE       Method                                         */
    /*****************************************************************/
    /**
     * AsyncTaskの実行結果を受け取るリスナーを取得する。
     */
    private ApiBase.OnHTTPResultListener onHTTPResultListener(
    ) {
        return new ApiBase.OnHTTPResultListener() {

            /**
             * 結果反映。
             */
            @Override
            public void onFinish(boolean finish_flg, ApiBase api) {

                // The cast assumes that the listener only receives the ApiIfGetVersionName
                // instance started in onCreate; any other ApiBase type would throw
                // ClassCastException.
                ApiIfGetVersionName version_name_api = (ApiIfGetVersionName)api;

                // Stays empty if the package lookup fails, so any non-empty remote name then
                // counts as different and the update dialog opens.
                String version = "";

                // バージョン情報取得
                PackageManager package_manager = getPackageManager();

                try {
                    // Looks up this app's own package; GET_ACTIVITIES only adds activity data that
                    // is not read here.
                    PackageInfo package_info = package_manager.getPackageInfo( getPackageName(), PackageManager.GET_ACTIVITIES);
                    version = package_info.versionName;

                } catch( PackageManager.NameNotFoundException e ) {
                    e.printStackTrace();
                }

                // 現在のバージョンとリモートのバージョンの違いをチェック。
                if( version_name_api.mVersionName != null
                    && version_name_api.mVersionName.length() > 0
                ) {
                    // Plain string equality, not a version ordering: a remote "1.2" against an
                    // installed "1.2.0", or a remote name older than the installed one, still
                    // opens dialog 0.
                    if( !version.equals(version_name_api.mVersionName) ){

                        showDialog( 0 );
                    }
                }
            }

            // Nothing happens on cancel, so no dialog is shown.
            @Override
            public void onCancel(
            ) {
            }
        };
    }

    /**
     * バックキー処理。
     */
    @Override
    public boolean dispatchKeyEvent(
        KeyEvent event
    ) {

        boolean key_event_flg = true;

        // Only the key-down event is checked; the matching key-up of back still goes to the
        // superclass.
        if( event.getAction() == KeyEvent.ACTION_DOWN ) {

            switch( event.getKeyCode() ) {
                case KeyEvent.KEYCODE_BACK:

                    // Opens the exit confirmation instead of letting the default back handling
                    // close the activity; repeated presses reuse the same cached dialog.
                    showDialog( 1 );

                    // Returning true marks the back event as consumed.
                    return key_event_flg;

                default:

                    break;
            }
        }

        // Every other key, and every event that is not a key-down, gets the normal dispatch.
        key_event_flg = super.dispatchKeyEvent( event );

        return key_event_flg;
    }
}
