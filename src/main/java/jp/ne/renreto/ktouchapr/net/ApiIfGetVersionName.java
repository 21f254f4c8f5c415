package jp.ne.renreto.ktouchapr.net;

import android.content.Context;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Reads the app's published version name from its Play Store page HTML.
 */
public class ApiIfGetVersionName extends ApiBase
{
	private final static String	TAG = "ApiIfGetVersionName";

	public String		mVersionName = "";
	
	public ApiIfGetVersionName(Context ctx)
	{
		mContext = ctx;
		mURL = "https://play.google.com/store/apps/details?id=jp.ne.renreto.ktouchapr";
		this.mRespType = RESP_TYPE.TYPE_HTML;
	}
	
	// ***** HTMLから必要な情報サルベージ
	@Override
	protected boolean parseResp(String resp)
	{
		boolean		rtn = false;
		rtn = super.parseResp(resp);

		String 		versionFirstTag = "<div class=\"content\" itemprop=\"softwareVersion\">";
		String 		versionEndTag = "</div> </div> <div class=\"meta-info\">";	
		// If the start tag is missing, no version is taken; if the end tag is missing, substring
		// throws and the request ends as failed. Either way, a change in the page markup breaks
		// this parse.
		int 		firstTagIndex = resp.indexOf(versionFirstTag);
		if (firstTagIndex < 0)
		{
			return false;
		}
		String 		afterFirstTag = resp.substring(firstTagIndex + versionFirstTag.length());
		String 		version = afterFirstTag.substring(0, afterFirstTag.indexOf(versionEndTag));
		mVersionName = version.trim();
		return rtn;
	}
	
	

	public static class ApiParam extends AbstractApiParam
	{

		/**
		 * Copies every entry in map iteration order; a null map throws here.
		 */
		public ApiParam(Map<String, String> maps)
		{
			Iterator<Entry<String, String>> i = maps.entrySet().iterator();
			while(i.hasNext())
			{
				Map.Entry<String, String> e = i.next();
				this.addParam(e.getKey(), e.getValue());
			}
		}
	}

	
}
