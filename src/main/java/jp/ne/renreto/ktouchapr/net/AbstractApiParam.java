/*
 * Collects tag-value pairs for an API call in insertion order and renders them either as a list
 * for a POST body or as a URL query string. Subclasses fill mPostData through addParam, and
 * createParamsString joins the pairs, URL-encoding each value in UTF-8.
 */
package jp.ne.renreto.ktouchapr.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * APIへ送るパラメータ。
 */
public abstract class AbstractApiParam {
    protected ArrayList<ApiBase.PostData> mPostData = new ArrayList<ApiBase.PostData>();
    boolean mForceSetMode = false;

    /**
     * Returns a new list holding the same PostData objects, so callers can add or remove entries
     * without changing this parameter set, though the entries themselves are shared.
     */
    public ArrayList<ApiBase.PostData> getApiParamPost(){

        ArrayList<ApiBase.PostData> post_data = new ArrayList<ApiBase.PostData>();
        post_data.addAll( mPostData );
        return post_data;
    }    
    
    public String getApiParamGet(){
        
        return AbstractApiParam.createParamsString( mPostData, true );
    }
    
    /**
     * A null key is dropped unless mForceSetMode is set; the value is stored even when it is null.
     */
    public void addParam( String key, String param ){
        
        if ( key != null || mForceSetMode ) {
            mPostData.add( new ApiBase.PostData( key, param ) );
        }
    }
    
    public void addParam( String key, String param, String default_param ){
        
        // A null key still adds an entry, with default_param as its value.
        if ( key != null ) {
            mPostData.add( new ApiBase.PostData( key, param ) );
        } else {
            mPostData.add( new ApiBase.PostData( key, default_param ) );
        }
    }
    
    // =============================================================

    /**
     * パラメータ文字列を生成するので。
     */
    public static String createParamsString(
        ArrayList<ApiBase.PostData> param 
        , boolean question
    ){
        String rtn = "";
            
        for( ApiBase.PostData element : param ){
         
            if( element.getOrgValue().length() >= 0 ) {
                // The first pair gets no separator and later pairs are prefixed with "&", so tags
                // a and b give "a=…&b=…".
                if( rtn.length() <= 0 ) {

                    try {

                        rtn = "" + rtn + element.mTag + "=" + URLEncoder.encode( element.getEncodedValue(), "UTF-8" );
                    } catch( UnsupportedEncodingException e1 ) {
                    }

                } else {

                    try {

                        rtn = "" + rtn + "&" + element.mTag + "=" + URLEncoder.encode( element.getEncodedValue(), "UTF-8" );
                    } catch( UnsupportedEncodingException e1 ) {
                    }
                }
            }
        }

        // An empty list gives "", never a lone "?".
        if( rtn.length() > 0 ){

            if( question ) {

                rtn = "?" + rtn;
            }
        }

        // 完了
        return rtn;
    }

    // =============================================================
    /**
     * INT to String。
     */
    public String intToString( int value ) {

        String str = "";

        // Negative values map to an empty string: 5 gives "5" and -1 gives "".
        if( value >= 0 ) {
            str = Integer.toString( value );
        }

        return str;
    }
}
