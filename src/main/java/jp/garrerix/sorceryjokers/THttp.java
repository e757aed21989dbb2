/*
 * Downloads or posts one HTTP request at a time on an AsyncTask and shows its progress in a small
 * spinner-and-text overlay. The caller starts a transfer with one of the execute methods and then
 * polls tick() on the UI thread. tick() reads the status that the background Task writes, updates
 * the overlay, and on failure can show a retry/cancel dialog. Retry reruns the same request using
 * the filename, mode and version stored by the last execute call. When tick() returns false,
 * getErrorStatus() holds the outcome.
 */
package jp.garrerix.sorceryjokers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class THttp{
	/**
	 * One of the Status constants. It is copied from the Task when the transfer ends, and the
	 * dialog's cancel paths overwrite it with StatusCancel.
	 */
	private int errorStatus;
	private String filename;
	private String mode;
	private String version;
	private Task task;
	private boolean errordialog;
	/**
	 * Selects which execute variant a dialog retry calls again.
	 */
	private int retryMode;
	private ProgressBar progressBar;
	private TextView message;
	private TextView message2;
	AlertDialog.Builder alertDialogBuilder=null;
	private String param;
	private Context context;

	/**
	 * Result codes returned by getErrorStatus() and stored by Task.
	 */
	final static public int StatusNoError =0;
	final static public int StatusError =1;
	final static public int StatusIOError =2;
	final static public int StatusCancel =3;

    private static final int RetryModeNormal=0;
    private static final int RetryModeCgi=1;
    private static final int RetryModeCgi2=2;
	
	
	/**
	 * Builds a vertical strip with a 32x32 spinner and two gray text lines, all invisible until a
	 * transfer connects, and appends it to the given frame.
	 */
	public THttp(Context context,FrameLayout frameLayout){
		super();
		this.context=context;
		LinearLayout linearLayout=new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(params);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		progressBar=new ProgressBar(context);
		progressBar.setLayoutParams(new FrameLayout.LayoutParams(32, 32, 0));
		progressBar.setVisibility(View.INVISIBLE);
		linearLayout.addView(progressBar);
		message = new TextView(context);
		message.setTextColor(Color.GRAY);
		message.setShadowLayer(1,2,2,Color.BLACK);
		message.setTextSize(12);
		message.setVisibility(View.INVISIBLE);
		linearLayout.addView(message);
		message2 = new TextView(context);
		message2.setTextColor(Color.GRAY);
		message2.setShadowLayer(1,2,2,Color.BLACK);
		message2.setTextSize(12);
		message2.setVisibility(View.INVISIBLE);
		linearLayout.addView(message2);
		frameLayout.addView(linearLayout);
	}
	/**
	 * Only asks the running task to cancel. The task field stays set until tick() sees the end
	 * status.
	 */
	public void destroy(){
		if(task!=null){
			task.cancel(true);
		}
	}
    public void execute(String filename,String mode){
    	execute(filename,mode,true);
    }
    //多重呼び出し禁止
    public void execute(String filename,String mode,boolean errordialog){
		// While a request is running the call is ignored, not queued, so callers should check
		// isBusy() first.
		if(task==null){
			errorStatus=StatusNoError;
			this.errordialog=errordialog;
			this.filename=filename;
			this.mode=mode;
			retryMode=RetryModeNormal;
			task=new Task(context);
		    // Task parameters are the URL, the filename, the save mode ("save", "direct", "pack"
		    // or anything else for cache), and the request method.
		    task.execute(new String[]{((Avg)context).settings.serverURL+filename,filename,mode,"get"});
		}
    }
    /**
     * The filename needs at least four characters, because its last four are checked for ".mkh".
     */
    public void executeCgi(String filename,String version,String mode,boolean errordialog){
		if(task==null){
			errorStatus=StatusNoError;
			this.errordialog=errordialog;
			this.filename=filename;
			this.mode=mode;
			this.version=version;
			retryMode=RetryModeCgi;
			// List requests send only a mode, with no file or version.
			if(version!=null&&version.equals("list")){
				param="mode=list";
			}else if(version!=null&&version.equals("listbuy")){
				param="mode=listbuy";
			}else if(version!=null&&version.equals("listtry")){
				param="mode=listtry";
			}else{
				// Example: "scene.mkh" asks for the header and "bg.png" asks for the file.
				if(filename.substring(filename.length()-4).lastIndexOf(".mkh")!=-1){
					param="mode=header&file="+filename;
				}else{
					param="mode=file&file="+filename;
				}
				// A version of "this" is replaced by the version stored for the file's pack.
				if(version!=null){
					//クライアントのバージョンをそのまま渡す
					param+="&ver="+(version.equals("this")?((Avg)context).tstorage.getVersionPack(filename):version);
				}
			}
	    	LogUtil.log(param);
		    task=new Task(context);
		    // Method "post" falls to the branch in doInBackground that writes the fifth parameter
		    // as the UTF-8 request body.
		    task.execute(new String[]{((Avg)context).settings.serverURL+((Avg)context).settings.serverCgi,filename,mode,"post",param});
		}
    }
    public void executeCgi2(String filename,String mode,boolean errordialog){
		if(task==null){
			errorStatus=StatusNoError;
			this.errordialog=errordialog;
			this.filename=filename;
			this.mode=mode;
			retryMode=RetryModeCgi2;
			param="post data test";
	    	LogUtil.log(param);
		    task=new Task(context);
		    task.execute(new String[]{((Avg)context).settings.serverURL+"test.cgi",filename,mode,"add",param});
		}
    }
	/**
	 * Returns true while a transfer or its error dialog is pending, and false when idle or on the
	 * pass that finishes. After a retry this pass also returns false, yet isBusy() is true again
	 * because a new task was started.
	 */
	public boolean tick(int progresstype){
		if(task!=null){
			switch(task.getHttpStatus()){
				case Task.STATUS_NONE:
					return true;
				case Task.STATUS_CONNECT:
					progressBar.setVisibility(View.VISIBLE);
					message.setVisibility(View.VISIBLE);
					message.setText("通信中");
					message2.setVisibility(View.VISIBLE);
					return true;
				case Task.STATUS_DOWNLOAD:
					long readsize=task.getReadsize();						
					long length=task.getContentLength();
					// Example: 512 of 2048 bytes gives 25. A zero length divides by 1 instead, and
					// only a positive length updates the text.
					int progress=(int)(100*readsize/(length!=0?length:1));
					if(length>0){
						message.setText("通信中");
						message2.setText(progress+"% "+readsize+"/"+length);
					}
					// Progress type 10 also forwards the percentage to tDownloadFiles2 when it
					// exists.
					if(progresstype==10&&((Avg)context).tDownloadFiles2!=null){
						((Avg)context).tDownloadFiles2.setProgress(progress);
					}
					return true;
				case Task.STATUS_END:
					LogUtil.log("doHttp():THttp.STATUS_END");
					errorStatus=task.getErrorStatus();
					// On failure with dialogs enabled, the task is parked in DIALOGWAIT. Later
					// ticks wait until a button or back-press sets the next status.
					if(errorStatus!=StatusNoError&&errordialog){
						alertDialogBuilder=new AlertDialog.Builder(context);
						alertDialogBuilder.setTitle("通信エラー");
						alertDialogBuilder.setMessage("データがダウンロードできませんでした");
						alertDialogBuilder.setPositiveButton("リトライ", new DialogInterface.OnClickListener() {
						    public void onClick(final DialogInterface dialog, final int which) {
						    	task.setHttpStatus(Task.STATUS_DIALOGRETRY);
						    }
						});
						alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
						    public void onClick(final DialogInterface dialog, final int which) {
						    	task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
						    	// Replacing the error with StatusCancel tells the caller the user
						    	// gave up.
						    	errorStatus=StatusCancel;
						    }
						});
						alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
						    public void onCancel(final DialogInterface dialog) {
							    	task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
							    	errorStatus=StatusCancel;
							    }
						});
						alertDialogBuilder.setCancelable(true);
						alertDialogBuilder.create().show();
						task.setHttpStatus(Task.STATUS_DIALOGWAIT);
						return true;
					}
					// Clearing the task here is what makes isBusy() false and lets a new execute
					// call run.
					task=null;
					progressBar.setVisibility(View.INVISIBLE);
					message.setVisibility(View.INVISIBLE);
					message.setText("");
					message2.setText("");
					break;
				case Task.STATUS_DIALOGWAIT:
					return true;
				// The task must be nulled first, otherwise the execute guard would skip the
				// restart.
				case Task.STATUS_DIALOGRETRY:
					alertDialogBuilder=null;
					task=null;
			    	switch(retryMode){
			    		case RetryModeNormal:
			    			execute(filename,mode,errordialog);
			    			break;
			    		case RetryModeCgi:
			    			executeCgi(filename,version,mode,errordialog);
			    			break;
			    		case RetryModeCgi2:
			    			executeCgi2(filename,mode,errordialog);
			    			break;
			    	}
					break;
				case Task.STATUS_DIALOGCANCEL:
					alertDialogBuilder=null;
					task=null;
					progressBar.setVisibility(View.INVISIBLE);
					message.setVisibility(View.INVISIBLE);
					message.setText("");
					message2.setVisibility(View.INVISIBLE);
					message2.setText("");
					break;
			}
		}
		return false;
	}
	/**
	 * The flag decides whether the resulting StatusCancel shows the error dialog when tick()
	 * reaches the end. Pass false to stop silently.
	 */
	public void cancel(boolean errordialog){
		if(task!=null){
			this.errordialog=errordialog;
			task.cancel(true);
		}
	}
	public boolean isBusy(){
		if(task!=null){
			return true;
		}
		return false;
	}
	public int getErrorStatus(){
		return errorStatus;
	}
	public void clearErrorStatus(){
		errorStatus=StatusNoError;
	}

    /**
     * The status, readsize and contentlength fields are written by the worker thread and read by
     * tick() on the UI thread. The dialog listeners also write status.
     */
    class Task extends AsyncTask<String, Void, byte[]>{
    	/**
    	 * SAVEAFTER and SAVENONE buffer the body in memory. SAVEDIRECT streams it to a file under
    	 * storagePath. SAVEPACK writes to the RandomAccessFile returned by openPack.
    	 */
    	private static final int SAVENONE=0;
    	private static final int SAVEAFTER=1;
    	private static final int SAVEDIRECT=2;
    	private static final int SAVEPACK=3;
		/**
		 * NONE through END follow the transfer. The DIALOG values are only set by THttp while
		 * handling a failure.
		 */
		private static final int STATUS_NONE=0;
		private static final int STATUS_CONNECT=1;
		private static final int STATUS_DOWNLOAD=2;
		private static final int STATUS_END=3;
		private static final int STATUS_DIALOGWAIT=4;
		private static final int STATUS_DIALOGRETRY=5;
		private static final int STATUS_DIALOGCANCEL=6;
    	private long readsize;
    	private long contentlength;
    	private String filename;
    	private Context context;
    	private int savemode;
    	private int errorStatus;
    	private int status;
    	
		public Task(Context context) {
			super();
			this.context=context;
			status=STATUS_NONE;
		}
		@Override
	    protected void onPreExecute(){
			status=STATUS_CONNECT;
			readsize=0;
			contentlength=0;
	    	errorStatus=StatusNoError;
	    }
		@Override
	    protected byte[] doInBackground(String... params){
			String urlstr=params[0];
			int len;
		    byte[] buf = new byte[1024];
		    InputStream in = null;
		    ByteArrayOutputStream byteout=null;
		    HttpURLConnection http = null;
		    filename = params[1];
    	    OutputStreamWriter out=null;
    	    String savepath=null;
	    	FileOutputStream fos=null;
	    	RandomAccessFile rafos=null;
	    	int partsize=0;
	    	// If the output cannot be opened, the method returns with StatusIOError before any
	    	// network access.
	    	if(params[2].equals("save")){
	    		savemode=SAVEAFTER;
	    	}else if(params[2].equals("direct")){
	    		savemode=SAVEDIRECT;
			    savepath=((Avg)context).tstorage.storagePath+filename;
			    ((Avg)context).tstorage.mkdir(savepath.substring(0,savepath.lastIndexOf('/')));
	    		LogUtil.log("THttp#doInBackground:SAVEDIRECT:"+savepath);
		    	try{
		    		LogUtil.log("filename:"+filename);
		    		fos=new FileOutputStream(savepath);
		    	}catch(IOException e){
		    		errorStatus=StatusIOError;
		    		return null;
				}
	    	}else if(params[2].equals("pack")){
	    		savemode=SAVEPACK;
	    		savepath=filename;
	    		LogUtil.log("THttp#doInBackground:SAVEPACK:"+savepath);
		    	try{
		    		LogUtil.log("filename:"+filename);
		    		rafos=((Avg)context).tstorage.openPack(filename);
		    	}catch(IOException e){
		    		errorStatus=StatusIOError;
		    		return null;
				}
	    	}else{
	    		savemode=SAVENONE;
	    	}
		    try {
			    URL url = new URL(urlstr);
			    LogUtil.log("getDataFromURL:url:"+url.toString());
			    http = (HttpURLConnection) url.openConnection();
			    // Connect and read each time out after 15 seconds, and the timeout surfaces as an
			    // IOException.
			    http.setReadTimeout(15000);
			    http.setConnectTimeout(15000);
			    // "add" posts with no body, "get" uses GET, and any other value posts the fifth
			    // parameter.
			    if(params[3].equals("add")){
				    http.setRequestMethod("POST");
				    http.setRequestProperty("hogehoge","test hogehoge");
			    }else if(params[3].equals("get")){
				    http.setRequestMethod("GET");
			    }else{
				    http.setRequestMethod("POST");
				    http.setDoInput(true);
				    http.setDoOutput(true);
				    out=new OutputStreamWriter(http.getOutputStream(), "UTF-8");
				    String param=params[4];
			        out.write(param);
			        out.flush();
			        out.close();
			    }
			    // Cancellation is checked between blocking steps, because cancel(true) only
			    // interrupts the thread.
			    if(!isCancelled()){
			    	//接続して待つ
			    	http.connect();
			    }
			    if(!isCancelled()){
			        in = http.getInputStream();
			    }
		        byteout = null;
		        if(!isCancelled()){
		        	contentlength=http.getContentLength();
		        	LogUtil.log("http.getContentLength():"+contentlength);
		        	if(savemode==SAVEAFTER||savemode==SAVENONE){
		        		byteout = new ByteArrayOutputStream();
		        	}
		        }
				status=STATUS_DOWNLOAD;
		        if(!isCancelled()){
			        // Reads 1 KB chunks until end of stream or cancellation and sends each chunk
			        // to the sink for the save mode. readsize feeds the progress shown by tick().
			        while ((!isCancelled())&&((len = in.read(buf)) > 0)) {
			        	if(savemode==SAVEDIRECT){
			        		fos.write(buf,0,len);
			        	}else if(savemode==SAVEPACK){
			        		rafos.write(buf,0,len);
			        		partsize+=len;
			        	}else{
			        		byteout.write(buf, 0 , len);
			        	}
			        	readsize+=len;
			        }
		        }
		        if(byteout!=null){
		        	byteout.close();
		        }
		        // The body must match Content-Length. When the header is absent the length is -1,
		        // so any body is marked StatusError.
		        if(readsize!=contentlength){
		        	errorStatus=StatusError;
		        }
		        in.close();
			    http.disconnect();
			} catch (IOException e) {
				errorStatus=StatusIOError;
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				try{
			        if(http!=null){
			        	http.disconnect();
			        }
			        if(in!=null){
			        	in.close();
			        }
			        if(byteout!=null){
						byteout.close();
			        }
			        // A failed direct download deletes the partial file. A successful one is
			        // reopened to confirm its size is nonzero and equals the expected length.
			        if(fos!=null){
			        	fos.close();
		        		if(errorStatus!=StatusNoError){
		        			LogUtil.log("delete:"+savepath);
		        			new File(savepath).delete();
		        		}else{
		        			try{
		        				FileInputStream fis=new FileInputStream(savepath);
								long size=fis.available();
								fis.close();
								if(size!=contentlength||size==0){
									errorStatus=StatusError;
									new File(savepath).delete();
								}
							}catch (IOException e) {
								e.printStackTrace();
							}
		        		}
			        }
			        // A pack part is flagged as imported only when it is nonempty, has the
			        // expected length and no error occurred. Otherwise the pack entry is deleted.
			        if(rafos!=null){//pack
		        		rafos.close();
		        		if(partsize==0||partsize!=contentlength||errorStatus!=StatusNoError){
		        			((Avg)context).tstorage.deleteFilePack(savepath);
		        		}else{
			        		LogUtil.log(partsize+":"+contentlength+":"+errorStatus);
			        		((Avg)context).tstorage.setImportedFlagPack(savepath);
		        		}
			        }
				}catch(Exception ex){
				}
		    }
		    // Cancellation overrides any other result and drops the buffer, so null is returned.
		    if(isCancelled()){
		    	errorStatus=StatusCancel;
		    	status=STATUS_END;
		    	byteout=null;
		    }
		    // Only the in-memory modes produce bytes. Direct and pack transfers return null even
		    // on success.
		    if(byteout!=null&&errorStatus==StatusNoError){
			    return byteout.toByteArray();
		    }
		    return null;
	    }
		@Override
	    protected void onCancelled() {
	    	errorStatus=StatusCancel;
	    	status=STATUS_END;
	    }
		@Override
		protected void onPostExecute(byte[] result) {
			if(result!=null){
				if(savemode==SAVEAFTER){
					((Avg)context).tstorage.putStorage(filename,result);
				}else if(savemode==SAVENONE){
					LogUtil.log("save cache:"+filename);
					((Avg)context).tstorage.putCache(filename,result);
				}
			}else{
				((Avg)context).tstorage.putCache(null,null);
			}
			// END is set only after storage completes, so tick() never reports completion before
			// the data is saved.
			status=STATUS_END;
		}
    	/**
    	 * Called by the dialog listeners to pass the user's choice back to tick().
    	 */
    	public void setHttpStatus(int status){
    		this.status=status;
    	}
    	public int getHttpStatus(){
    		return status;
    	}
    	public long getReadsize(){
    		return readsize;
    	}
    	public long getContentLength(){
    		return contentlength;
    	}
    	public int getErrorStatus(){
    		return errorStatus;
    	}
    }
}
