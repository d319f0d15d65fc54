/*
 * Wraps the AccessEnabler authentication library as a process-wide singleton that turns its
 * asynchronous callbacks into SyvaLorEventType events for one listener. create() builds the
 * instance and initialize() sends the signed requestor id. Replies come back through the delegate,
 * which is given the message handler, and land in the handle* overrides. Each sync call adds a
 * PendingRequest to pendingRequests before starting the async call, then blocks in awaitResult.
 * The matching handle* override fills the request through deliverResult. The loginRequested,
 * pendingMvpd and pendingAction fields carry state from a request to the callback that answers it.
 */
package media.player.sdk.auth.syvalor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.adobe.adobepass.accessenabler.api.AccessEnablerException;
import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.MetadataStatus;
import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.adobe.adobepass.accessenabler.utils.SerializableNameValuePair;
import com.jalvilix.androidsdk.util.SdkLog;

import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.SdkEventListener;
import app.analytics.PlayerConstants.EventListener;
import app.analytics.PlayerConstants.EventType;
import syvalor.mvpd.ui.security.CredentialUtil;
import syvalor.mvpd.ui.security.Encryptor;
import syvalor.mvpd.ui.security.SigningCredential;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;

public class SyvaLorManager extends AbstractEventHandler implements EventListener, SdkEventListener {
	
	/**
	 * Read-only view of a callback bundle for sync callers. Each getter returns null unless
	 * success is true and the bundle holds the key.
	 */
	public class AuthResult {
		private Bundle bundle;
		private boolean success;
		
		private AuthResult( boolean success, Bundle bundle){
			this.bundle = bundle;
			this.success = success;
		}

		public Bundle getBundle() {
			return bundle;
		}
		
		public boolean isSuccess() {
			return success;
		}
		
		public String getMvpdId(){
			if( !success ){
				return null;
			}else if( bundle.containsKey("mvpd_id")){
				return bundle.getString("mvpd_id");
			}
			return null;
		}
		
		public String getToken(){
			if( !success ){
				return null;
			}else if( bundle.containsKey("token")){
				return bundle.getString("token");
			}
			return null;
		}
		
		public String getZip(){
			if( !success ){
				return null;
			}else if( bundle.containsKey("zip")){
				return bundle.getString("zip");
			}
			return null;
		}
	}
	
	/**
	 * One queued sync call. Its own monitor guards the result, and deliverResult notifies on that
	 * monitor once the result is set.
	 */
	private class PendingRequest {
		private final RequestType type;
		private AuthResult result;
		
		public PendingRequest( RequestType type){
			this.type = type;
		}
		
		public RequestType getType(){
			return type;
		}
		
		public synchronized void setResult( Bundle result, boolean success){
			this.result = new AuthResult( success, result);
		}
		
		public synchronized AuthResult getResult(){
			return result;
		}
	}
	
	private enum Action {
		LOGIN,
		LOGOUT
	}
	
	private enum RequestType {
		CHECK_AUTHN,
		CHECK_AUTHZ,
		GET_USER_METADATA,
		PREFLIGHT,
	};

	/**
	 * These static fields are replaced each time the constructor runs, so the last manager built
	 * owns the AccessEnabler delegate.
	 */
	private static AccessEnablerDelegate delegate;
	
	private static Handler handler;
	
	private static AccessEnabler accessEnabler;
	
	/**
	 * Set by create(), and left null when construction or initialize() fails.
	 */
	static SyvaLorManager instance;
	
	private Encryptor encryptor;
	
	/**
	 * Set to LOGOUT by logout() and cleared by handleNavigate once the redirect URL arrives.
	 */
	private Action pendingAction;
	
	/**
	 * Client for the hidden WebView that handleNavigate builds to load provider logout pages.
	 */
	private final WebViewClient webViewClient = new WebViewClient() {
		public void onPageFinished(WebView view, String url) {
			com.adobe.adobepass.accessenabler.utils.Log.d( TAG, "Page loaded: " + url);
			super.onPageFinished(view, url);
		}
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			com.adobe.adobepass.accessenabler.utils.Log.d( TAG, "Page started: " + url);
			super.onPageStarted(view, url, favicon);
		}
	
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			com.adobe.adobepass.accessenabler.utils.Log.d( TAG, "Loading URL: " + url);
			try {
				// When the logout page redirects to the decoded redirect URL, the logout is
				// reported and the load is stopped by returning true. Any other URL returns false,
				// so the WebView keeps loading it.
				if( url.equals( URLDecoder.decode( AccessEnabler.ADOBEPASS_REDIRECT_URL, "UTF-8"))){
					dispatchEvent( SyvaLorEventType.EVENT_LOGGED_OUT, null);
					return true;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			com.adobe.adobepass.accessenabler.utils.Log.d( TAG, description);
			com.adobe.adobepass.accessenabler.utils.Log.d( TAG, failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			com.adobe.adobepass.accessenabler.utils.Log.d( TAG, "Terminating due to SSL error.");
			// Cancelling makes the page fail on any certificate error instead of loading.
			handler.cancel();
		}
	};

	private static final String TAG = "SyvaLorManager";
	private String pendingMvpd;
	private String preselectedMvpd = null;
	private LinkedList<PendingRequest> pendingRequests;
	private boolean loginRequested = false;
	private ArrayList<String> resources;
	
	/**
	 * Order matters: the handler must exist before the delegate that is given it, and the delegate
	 * before setDelegate binds it.
	 */
	private SyvaLorManager(Context context, SyvaLorListener listener) throws AccessEnablerException {
		super(context, listener);
		accessEnabler = AccessEnabler.Factory.getInstance( context );
		handler = new EventMessageHandler();
		delegate = new AccessEnablerDelegate( handler );
		accessEnabler.setDelegate( delegate );
		
		pendingRequests = new LinkedList<PendingRequest>();
		resources = new ArrayList<String>();
	}
	
	/**
	 * Returns null if the AccessEnabler cannot be obtained or initialize() rejects the config. A
	 * non-null result is still not usable through getInstance until handleInitStatus reports
	 * success.
	 */
	public static SyvaLorManager create(Context context, SyvaLorListener listener){
		try {
			instance = new SyvaLorManager( context, listener);
			if(  !instance.initialize() ){
				instance = null;
			}
		} catch (AccessEnablerException e) {
			e.printStackTrace();
			SdkLog.logError( "SyvaLorManager", "Unable to create SyvaLor manager.");
			instance = null;
		}
		return instance;
	}
	
	/**
	 * Blocks the caller for up to 4800 ms until a callback fills the request, then always unqueues
	 * it. The result is null on timeout, interruption, or when the manager is not ready or
	 * is closed. Callers must not run on the thread that delivers callbacks, or the wait just
	 * times out.
	 */
	private synchronized AuthResult awaitResult(PendingRequest pendingRequest){
		// The method also locks the manager, so only one sync caller waits at a time. A second
		// caller's request is already queued, so its result may arrive early, and the null check
		// then skips the wait. Both locks are released before pendingRequests is taken, so these
		// locks are never taken in the reverse order of deliverResult.
		synchronized (pendingRequest) {
			try {
				if( !ready || closed ){
					return null;
				}
				if( pendingRequest.getResult() == null ){
					pendingRequest.wait( 4800L );
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		synchronized (pendingRequests) {
			pendingRequests.remove( pendingRequest );
		}

		return pendingRequest.getResult();
	}
	
	/**
	 * Builds a one-item RSS 2.0 document with a v-chip media rating. For example,
	 * ("S","T","g1","TV-PG") yields <title>S</title> for the channel, then an item with
	 * <title>T</title>, <guid>g1</guid> and a rating of TV-PG.
	 */
	public static String buildRss( String source, String title, String guid, String rating){
		StringBuffer buffer = new StringBuffer()
			.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">")
			.append("<channel>")
			.append("<title>").append(source).append("</title>")
			.append("<item>")
			.append("<title>").append(title).append("</title>")
			.append("<guid>").append(guid).append("</guid> ")
			.append("<media:rating scheme=\"urn:v-chip\">").append(rating).append("</media:rating>")
			.append("</item>")
			.append(" </channel>")
			.append("</rss>");
		SdkLog.logError( TAG, "comcast_xml:" + buffer.toString());
		return buffer.toString();
	}
	
	/**
	 * Fills the first queued request of the given type, in the order the requests were added, and
	 * wakes one waiter. If no request of that type is queued, the result is dropped. Callbacks
	 * that arrive with no sync call pending only produce events.
	 */
	private void deliverResult(Bundle bundle, boolean success, RequestType type){
		synchronized( pendingRequests ){
			for( PendingRequest pendingRequest : pendingRequests ){
				if( pendingRequest.getType() == type ){
					synchronized ( pendingRequest ) {
						pendingRequest.setResult( bundle, success);
						pendingRequest.notify();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Returns null both before create() and while initialization is still pending or has failed.
	 * It logs an error in either case.
	 */
	public static SyvaLorManager getInstance(){
		if( instance == null ){
			SdkLog.logError( TAG, "SyvaLorManager::getInstance() is called before createNew().");
		}
		
		if( instance != null && !instance.ready ){
			SdkLog.logError( TAG, "SyvaLorManager::getInstance() is called before successful initialization.");
			return null;
		}
		return instance;
	}
	
	public AuthResult checkAuthorizationSync( String resourceId){
		if( !ready || closed ){
			SdkLog.logError( TAG, "checkAuthorizationSynch() called before being ready?");
			return null;
		}
		
		SdkLog.logDebug( TAG, "getAuthorization synchronously for channel:" + resourceId);
	
		// The request is queued before checkAuthorization runs, so a fast callback still finds it.
		// handleAuthzSuccess or handleAuthzFailure fills it.
		PendingRequest pendingRequest = new PendingRequest( RequestType.CHECK_AUTHZ);
		synchronized (pendingRequests) {
			pendingRequests.offer( pendingRequest);
		}
	
		accessEnabler.checkAuthorization( resourceId);
		AuthResult result = awaitResult(pendingRequest);
		return result;
	}
	
	@Override
	protected void handleInitStatus(Bundle data) {
		int status = data.getInt( "status");
		// A null listener means the manager was closed, so the init outcome is dropped and ready
		// stays false.
		if( listener == null ){
			SdkLog.logDebug( TAG, "Received event after being closed.");
			return;
		}else if( status == 1 ){
			// Only this sets ready, which gates getInstance and every sync call. create()
			// alone is not enough.
			ready = true;
			dispatchEvent( SyvaLorEventType.EVENT_INIT_SUCCESS, null);
		}else if( status == 0 ){
			dispatchEvent( SyvaLorEventType.EVENT_INIT_FAILED, null);
		}else{
			SdkLog.logError( TAG, "Unknown state for adobe pass!");
		}
		
	}

	/**
	 * A null provider cancels the picker. It also clears loginRequested, so a later authentication
	 * does not report a login success.
	 */
	public void selectProvider( Mvpd mvpd){
		if( mvpd != null ){
			accessEnabler.setSelectedProvider( mvpd.getId());
			SdkLog.logDebug( TAG, "Selected MVPD: " + mvpd );
		}else{
			loginRequested = false;
			SdkLog.logDebug( TAG, "Selected MVPD: CANCELED" );
			accessEnabler.setSelectedProvider( null);
		}
	}
	
	/**
	 * Returns the listener's answer, or true when no listener is attached.
	 */
	protected boolean dispatchEvent(SyvaLorEventType event, Bundle data){
		if( listener != null ){
			return listener.onEvent(event, data);
		}else{
			SdkLog.logDebug(TAG, "Request completed after the application is closed? " + event );
			return true;
		}
	}

	@Override
	public boolean onEvent( EventType type, Bundle bundle) {
		// Commands match without regard to case. Any non-null command returns true, even an
		// unknown one that does nothing.
		if( type == EventType.HANDLE_ADOBE_COMMAND ){
			String command = bundle.getString("command");
			if( command == null  ){
				return false;
			}else{
				if( command.equalsIgnoreCase("checkAuthN")){
					checkAuthentication();
				}else if( command.equalsIgnoreCase("login")){
					login();
				}else if( command.equalsIgnoreCase("loginTempPass")
						|| command.equalsIgnoreCase("setSelectedMVPD") ){
					// Both of these commands carry the provider id in a nested "commandExtra"
					// bundle rather than in the top-level bundle.
					bundle = bundle.getBundle("commandExtra");
					loginWithMvpd( bundle.getString("mvpdId"));
				}else if( command.equalsIgnoreCase("logout")){
					logout();
				}
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean onSdkEvent(SdkEvent sdkEvent, String requestId, Bundle content) {
		if( sdkEvent == SdkEvent.SYVALOR_MVPD_PICKER_NEEDED ){
			// With a preselected provider, the picker UI is skipped and that id is handed straight
			// to AccessEnabler.
			if (preselectedMvpd == null) {
				Context context = contextRef.get();
				if( context == null ){
					SdkLog.logError( TAG, "Context set to null");
					return false;
				}
				Intent intent = new Intent( context, MvpdPickerActivity.class);
				intent.putExtra( "mvpd_bundled_data", content);
				intent.addFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK );
				context.startActivity(intent);
			}else {
				accessEnabler.setSelectedProvider(preselectedMvpd);
			}
			return true;
		}else if( sdkEvent == SdkEvent.SYVALOR_LOGIN_VIEW_NEEDED ){
			Context context = contextRef.get();
			if( context == null ){
				SdkLog.logError( TAG, "Context set to null");
				return false;
			}
			Intent intent = new Intent( context, MvpdLoginActivity.class);
			intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK );
			intent.putExtra("url", content.getString("url"));
			context.startActivity( intent);
		}
		// Only the picker event reports itself as handled. The login-view branch starts its
		// activity but still returns false.
		return false;
	}

	public AuthResult getMetadataSync( String metadataName){
		if( !ready || closed ){
			SdkLog.logError( TAG, "getUserMetadataSync() called before being ready?");
			return null;
		}
		
		SdkLog.logDebug( TAG, "getMetaData synchronously for user metaData:" + metadataName);
	
		PendingRequest pendingRequest = new PendingRequest( RequestType.GET_USER_METADATA);
		synchronized (pendingRequests) {
			// A null name returns before anything is queued, so no request is left waiting.
			if( metadataName == null ){
				return null;
			}
			pendingRequests.offer( pendingRequest);
		}
	
		// 3: user metadata request
		MetadataKey key = new MetadataKey( 3);
		for( String arg : new String[] {metadataName}){
			key.addArgument( new SerializableNameValuePair("user_metadata_name", arg));
		}
		
		accessEnabler.getMetadata(key);
		AuthResult result = awaitResult(pendingRequest);
		return result;
	}

	@Override
	public void reset() {
		super.reset();
	}	

	@Override
	protected void handleAuthStatus(Bundle data) {
		int status = data.getInt("status");
		if( status == 1 ){
			// The authenticated result for a sync check comes from the handleMvpdId callback that
			// this query triggers, not from this branch.
			accessEnabler.getSelectedProvider();
			dispatchEvent( SyvaLorEventType.EVENT_AUTHENTICATED, data);
			// EVENT_LOGIN_SUCCESS is sent only when login() started this authentication. A plain
			// check sends only EVENT_AUTHENTICATED.
			if( loginRequested ){
				dispatchEvent( SyvaLorEventType.EVENT_LOGIN_SUCCESS, data);
			}
			loginRequested = false;
		}else if( status == 0 ){
			// A failed check has no provider to query, so the sync caller gets its failure result
			// here.
			deliverResult(data, false, RequestType.CHECK_AUTHN);
			dispatchEvent( SyvaLorEventType.EVENT_NOT_AUTHENTICATED, data);
			loginRequested = false;
		}else{
			loginRequested = false;
			SdkLog.logError(TAG, "Unknown state!");
		}
	}	

	@Override
	protected void handleAuthzSuccess(Bundle data) {
		deliverResult(data, true, RequestType.CHECK_AUTHZ);
		dispatchEvent( SyvaLorEventType.EVENT_AUTHZ_SUCCESS, data);
	}

	/**
	 * When no interactive login is running and an id is given, the id is stored and authentication
	 * starts; handleNeedMvpd then selects it without showing the picker. For example,
	 * loginWithMvpd("p1") at rest sets pendingMvpd to "p1". During login(), the id is selected
	 * right away instead, and a null id is passed through, which cancels the selection.
	 */
	public void loginWithMvpd( String preselectedMvpd) {
		if( !loginRequested && preselectedMvpd != null ){
			pendingMvpd = preselectedMvpd;
			SdkLog.logDebug(TAG, "Invoking silent login for " + pendingMvpd );
			accessEnabler.getAuthentication();
		}else {
			accessEnabler.setSelectedProvider(preselectedMvpd );
			SdkLog.logDebug( TAG, "Selected MVPD: " + preselectedMvpd );
		}
	}

	/**
	 * This only starts the check. The outcome arrives later as events from handleAuthStatus and
	 * handleMvpdId. Unlike the sync variants, it does not check closed.
	 */
	public boolean checkAuthentication(){
		if( !ready ){
			Bundle bundle = new Bundle();
			bundle.putString("message", "Adobe manager is not initialized.");
			dispatchEvent( SyvaLorEventType.EVENT_ERROR, bundle);
			return false;
		}
		accessEnabler.checkAuthentication();
		return true;
	}

	public AuthResult checkAuthenticationSync(){
		if( !ready || closed ){
			SdkLog.logError( TAG, "checkAuthentionSynch() called before being ready?");
			return null;
		}
		
		// Completed by handleMvpdId on success or by handleAuthStatus with status 0 on failure.
		PendingRequest pendingRequest = new PendingRequest( RequestType.CHECK_AUTHN);
		synchronized (pendingRequests) {
			if( !pendingRequests.offer(pendingRequest)){
				return null;
			}
		}
		
		checkAuthentication();
		AuthResult result = awaitResult(pendingRequest);
		return result;
	}

	@Override
	protected void handleAuthzFailure(Bundle data) {
		deliverResult(data, false, RequestType.CHECK_AUTHZ);
		dispatchEvent( SyvaLorEventType.EVENT_AUTHZ_FAIL, data);
	}

	@Override
	protected void handleMvpdId(Bundle data) {
		deliverResult(data, true, RequestType.CHECK_AUTHN);
		dispatchEvent( SyvaLorEventType.EVENT_MVPD_ID, data);
	}
	
	/**
	 * Asynchronous only: no request is queued, so the token reaches the caller only through
	 * events.
	 */
	public boolean getAuthenticationToken(){
		if( !ready ){
			Bundle bundle = new Bundle();
			bundle.putString("message", "Adobe pass is not initialized.");
			dispatchEvent( SyvaLorEventType.EVENT_ERROR, bundle);
			return false;
		}
		accessEnabler.getAuthenticationToken();
		return true;
	}

	/**
	 * Returns a copy, so callers cannot change the stored list.
	 */
	public ArrayList<String> getResources() {
		ArrayList<String> retVal = new ArrayList<String>();
		retVal.addAll( resources );
		return retVal;
	}

	/**
	 * Ids of the providers the picker may offer: the "mvpds" list of the syvalor settings.
	 */
	public ArrayList<String> getAllowedMvpdIds() {
		ArrayList<String> retVal = new ArrayList<String>();
		// If the settings have no "mvpds" array, the result is an empty list.
		JSONArray mvpds = JalvilixConfig.getInstance().syvaLorValues.config.optJSONArray("mvpds");
		if( mvpds != null ){
			for( int i = 0; i < mvpds.length(); i++ ){
				String id = mvpds.optString(i, null);
				// Null and empty entries are skipped. For example, ["a",""] yields ["a"].
				if( id != null && !id.isEmpty() ){
					retVal.add( id );
				}
			}
		}
		return retVal;
	}

	@Override
	protected void handleNeedMvpd(Bundle data) {
		// pendingMvpd is used once and then cleared, so the next provider request falls back to
		// the picker.
		if (pendingMvpd != null) {
			SdkLog.logDebug(TAG, "Trying to perform silent login for "
					+ pendingMvpd);
			accessEnabler.setSelectedProvider(pendingMvpd);
			pendingMvpd = null;
		} else {
			dispatchEvent( SyvaLorEventType.EVENT_NEED_MVPD_PICKER, data);
		}
	}

	@Override
	protected void handleNavigate(Bundle data) {
		String url = data.getString("url");
		SdkLog.logDebug( TAG, "navigate url: " + url );
		if( url == null ){
			return;
		}else if( url.indexOf("/authenticate/saml") > 0 ){
			dispatchEvent( SyvaLorEventType.EVENT_NEED_LOGIN_ACTIVITY, data);
		}else if( url.indexOf("/logout") > 0 ){
			Context ctx = contextRef.get();
			if( ctx == null ){
				SdkLog.logError( TAG, "Context set to null");
				return;
			}
			// The logout page loads in an invisible WebView that is never shown. JavaScript is
			// enabled so the page's own redirects can run, and webViewClient catches the final
			// redirect URL.
			WebView view = new WebView( ctx);
			view.setWebViewClient( webViewClient );
			view.setVisibility(View.INVISIBLE);
			WebSettings settings = view.getSettings();
			settings.setSaveFormData(false);
			settings.setSavePassword(false);
			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			com.adobe.adobepass.accessenabler.utils.Log.d( TAG, "Loading: " + url );
			view.loadUrl( url);
		}else if( url.equalsIgnoreCase( AccessEnabler.ADOBEPASS_REDIRECT_URL ) ){
			// pendingAction tells a logout redirect apart from others, and it is cleared whichever
			// branch runs.
			if( pendingAction == Action.LOGOUT ){
				dispatchEvent( SyvaLorEventType.EVENT_LOGGED_OUT, null);
			}else if( pendingAction == Action.LOGIN ){
				SdkLog.logDebug( TAG, "logged in?");
			}
			pendingAction = null;
		}else{
			SdkLog.logError( TAG, "Unhandled navigate request from syvalor: " + url);
		}
	}
	
	public boolean initialize(){
		String serverUrl = JalvilixConfig.getInstance().syvaLorValues.getValue( JalvilixConfig.SyvaLorParam.server_url.toString());
		String requestor = JalvilixConfig.getInstance().syvaLorValues.getValue( JalvilixConfig.SyvaLorParam.requestor.toString());
		String credential = JalvilixConfig.getInstance().syvaLorValues.getValue( JalvilixConfig.SyvaLorParam.credential.toString());
		String password = JalvilixConfig.getInstance().syvaLorValues.getValue( JalvilixConfig.SyvaLorParam.syvalor_password.toString());
		
		Bundle bundle = new Bundle();
		// All four settings are required. A second call after a successful init is refused, so the
		// requestor is set only once.
		if( serverUrl == null || requestor == null || credential == null
				|| password == null ){
			bundle.putString("message", "Unable to initialize SyvaLor manager due to missing parameter.");
			dispatchEvent( SyvaLorEventType.EVENT_ERROR, bundle);
			return false;
		}else if( ready ){
			bundle.putString("message", "Unable to initialize SyvaLor manager. It's already initialized.");
			dispatchEvent( SyvaLorEventType.EVENT_ERROR, bundle);
			return false;
		}
		
		// The credential setting is decoded into bytes and opened with the password. The resulting
		// Encryptor signs the requestor id here and decrypts user metadata later.
		InputStream inputStream = new ByteArrayInputStream( CredentialUtil.decode(credential));
		SigningCredential cred = new SigningCredential( inputStream, password);
		if( !cred.isValid() ){
			bundle.putString("message", "Unable to initialize SyvaLor manager due to failure on create signingCredential. Bad credential or password?");
			dispatchEvent( SyvaLorEventType.EVENT_ERROR, bundle);
			return false;
		}
		encryptor = new Encryptor(cred);
		ArrayList<String> list = new ArrayList<String>();
		list.add(serverUrl);
		try {
			// A true return only means the request was sent; success or failure arrives later
			// through handleInitStatus.
			accessEnabler.setRequestor( requestor, encryptor.sign(requestor), list);
		} catch (AccessEnablerException e) {
			e.printStackTrace();
			bundle = new Bundle();
			bundle.putString("message", "Unable to initialize SyvaLor manager due to exception.");
			dispatchEvent( SyvaLorEventType.EVENT_ERROR, bundle);
			return false;
		}
		
		return true;
	}

	@Override
	protected void handleTracking(Bundle data) {
		// The pass guid is also sent on its own in a separate event, before the full tracking
		// data.
		if( data.containsKey("passguid")){
			Bundle pguid = new Bundle();
			pguid.putString("passguid", data.getString("passguid"));
			dispatchEvent( SyvaLorEventType.EVENT_PASS_GUID, pguid);
		}
		dispatchEvent( SyvaLorEventType.EVENT_SENDING_TRACKING_DATA, data);
	}

	public boolean login() {
		if( !ready ){
			Bundle bundle = new Bundle();
			bundle.putString("message", "Either session has not initiated or the user is already logged in.");
			dispatchEvent( SyvaLorEventType.EVENT_ERROR, bundle);
			return false;
		}
		// Read and cleared by handleAuthStatus and selectProvider(null).
		loginRequested = true;
		accessEnabler.getAuthentication();
		return true;
	}

	@Override
	protected void handleMetadata(Bundle data) {
		String tag = null;
		String value = null;
		
		Bundle bundle = new Bundle();
		MetadataKey metaData = (MetadataKey) data.getSerializable("key");
		int reqType = metaData.getKey();
		MetadataStatus status = (MetadataStatus) data.getSerializable("result");
		SyvaLorEventType eventType;
		// 0: authentication expiry, 3: user metadata; other requests are ignored
		if( reqType == 0 ){
			if( status == null || status.toString() == null ){
				value = "Result is null";
			}else{
				String dateString = status.toString();
				// The expiry text has the form year/month/day hour:minute:second, then the literal
				// GMT, then a numeric zone offset. It is stored as epoch milliseconds under
				// "expire".
				DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss 'GMT' Z");
				try {
					Date date = dateFormat.parse( dateString );
					bundle.putLong("expire", date.getTime());
					eventType = SyvaLorEventType.EVENT_NEW_AUTHN_METADATA;
					dispatchEvent(eventType, bundle);
					return;
				} catch (ParseException e) {
					value = "Unable to parse date";
				}
			}
			bundle.putString( "reason", value);
			eventType = SyvaLorEventType.EVENT_ERROR_AUTHN_METADATA;
		}else if( reqType == 1 ){
			return;
		}else if( reqType == 2 ) {
			return;
		}else if( reqType == 3 ) {
			String metaName = metaData.getArgument( "user_metadata_name");
			Object result = null;
			String decrypted = null;
			// result keeps the raw value, and decrypted is set only when the value is marked
			// encrypted and decryption succeeds.
			if( status != null && status.getUserMetadataResult() != null ){
				boolean encrypted = status.isEncrypted();
				result = status.getUserMetadataResult();
				if( encrypted ){
					try{
						String cipher = (String)result;
						decrypted = encryptor.decrypt( cipher );
					}catch( AccessEnablerException e ){
						SdkLog.logError( TAG, "Unable to decode encrypted adobe metadata: " + e.getMessage());
					}
				}
			}
			
			// maxRating always uses the raw value, even when it was marked encrypted.
			if( metaName.equals( "maxRating" )){
				tag = "maxRating";
				if( result != null ){
					bundle.putString("tag", tag );
					value = result.toString();
					bundle.putString( tag, value );
				}
			}else if( metaName.equals( "zip" ) ){
				tag = "zip";
				if( decrypted != null ){
					// Every character that is not a digit or a dot is stripped. For example, "zip:
					// 12345" becomes "12345".
					value = decrypted.replaceAll( "[^\\d.]", "" );
					SdkLog.logDebug( TAG, "Zip: " + value );
					bundle.putString( "tag", tag);
					bundle.putString( tag , value );
				}else if( result != null ){
					value = result.toString();
					SdkLog.logDebug( TAG, "Zip: " + value );
					bundle.putString( "tag", tag);
					bundle.putString( tag , value );
				}
			}else if( metaName.equals( "encryptedZip" )){
				tag = "zip";
				value = "";
				if( decrypted != null ){
					value = decrypted.replaceAll( "[^\\d.]", "" );
				}else if( result != null ){
					value = result.toString();
				}
				SdkLog.logDebug( TAG, "Zip: " + value );
				bundle.putString( "tag", tag);
				bundle.putString( tag , value );
			}
			
			// This is always delivered as success, so AuthResult.getZip works. For any other name
			// the bundle is empty, and getZip returns null.
			deliverResult(bundle, true, RequestType.GET_USER_METADATA);
			eventType = SyvaLorEventType.EVENT_NEW_METADATA;
		}else{
			return;
		}
		
		dispatchEvent(eventType, bundle);
	}
	
	public boolean logout(){
		if( !ready ){
			Bundle bundle = new Bundle();
			bundle.putString("message", "Adobe pass is not initialized.");
			dispatchEvent( SyvaLorEventType.EVENT_ERROR, bundle);
			return false;
		}
		// handleNavigate reads this when the redirect URL arrives and reports EVENT_LOGGED_OUT.
		pendingAction = Action.LOGOUT;
		accessEnabler.logout();
		
		return true;
	}

	@Override
	protected void handlePreflight(Bundle data) {
		// The event puts the authorized list under "list", while the sync result gets the raw
		// callback bundle with its "resources" key.
		ArrayList<String> list = data.getStringArrayList( "resources");
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("list", list);
		
		deliverResult( data, true, RequestType.PREFLIGHT);
		dispatchEvent( SyvaLorEventType.EVENT_LIST_AUTHORIZED_PREFLIGHT, bundle);
	}

}
