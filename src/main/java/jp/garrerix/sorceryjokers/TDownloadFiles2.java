/*
 * Downloads and verifies game data files as a state machine that the caller steps by calling tick
 * repeatedly until it returns false, or until isBusy turns false. After a confirmation dialog, it
 * fetches a comma-separated file list and walks it three times: first .mkh entries, then .mkp
 * entries, then the rest. Each pass queues files that are missing, of the wrong size or stale.
 * Each queued entry is then fetched through the context's tHttp2 helper and checked by size, by
 * the version in its path, and by an MD5 digest computed on an AsyncTask before the next entry
 * starts. Dialog listeners run outside tick and move the shared phase field; PhaseDialogWait has
 * no case, so tick idles until they do.
 */
package jp.garrerix.sorceryjokers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class TDownloadFiles2 {
	/**
	 * Values are not in processing order (Mkh=5 runs after GetListWait=4), and the switch in tick
	 * matches them only by value.
	 */
	private static final int PhaseNone=0;
	private static final int PhaseStart=1;
	private static final int PhaseGetList=3;
	private static final int PhaseGetListWait=4;
	private static final int PhaseFileCheck=10;
	private static final int PhaseFileCheckMD5Wait=11;
	private static final int PhaseFileCheckMkh=5;
	private static final int PhaseFileCheckMkp=6;
	private static final int PhaseFileCheckOther=7;
	private static final int PhaseFileDownload=8;
	private static final int PhaseFileDownloadWait=9;
	private static final int PhaseCancel=20;
	private static final int PhaseEnd=21;
	private static final int PhaseDialogWait=99;
	/**
	 * Written both by tick and by dialog listeners; the next tick acts on whichever value was
	 * stored last.
	 */
	private int phase;
	/**
	 * Phase the Retry button of the retry and storage dialogs jumps back to.
	 */
	private int retryPhase;
	/**
	 * Counts consecutive failures for the current download entry; it is reset when the entry
	 * passes its MD5 check or when a dialog is shown.
	 */
	private int retry;
	/**
	 * Chooses the start dialog's message and whether its negative button reads as cancel or quit.
	 */
	private boolean checkUpdate;
	/**
	 * Nearly every phase casts this to Avg, so the caller must pass an Avg instance.
	 */
	private Context context;
	private ProgressDialog progressDialog;
	private Task task;
	/**
	 * Fields of the entry being handled; DownloadWait, FileCheck and MD5Wait all read the split
	 * made in PhaseFileDownload.
	 */
	private String[] array;
	private List<String> files;
	private List<String> filesDl;
	/**
	 * Index into files during the three check passes and into filesDl during downloads; it
	 * advances only after an MD5 match.
	 */
	private int filesCounter;
	private int listCounter;
	private int counter;
	public static final int ResultNoError=0;
	public static final int ResultCancel=1;
	private int result;

	public TDownloadFiles2(Context cont) {
		context=cont;
		phase=PhaseNone;
	}
	public void initialize(boolean boot,boolean update,int entry) {

	}
	public int getReturnPhase() {
		return PhaseNone;
	}
	/**
	 * Only arms the machine; the start dialog appears on the next tick.
	 */
	public void start(boolean check) {
		checkUpdate=check;
		phase=PhaseStart;
	}
	/**
	 * Does at most one step or one list entry per call and returns false only once the phase is
	 * PhaseNone. For example, a 100-line list takes 300 ticks for the check passes alone.
	 */
	public boolean tick() {
		switch(phase) {
		case PhaseNone:
			return false;
		case PhaseStart:
			showStartDialog();
			break;
		case PhaseGetList:
			((Avg)context).tstorage.putCache(null,null);
			((Avg)context).tHttp.executeCgi(ListFileName,((Avg)context).authentication.bought?ListFileNameBuy:ListFileNameTry,"",false);
			phase=PhaseGetListWait;
			break;
		case PhaseGetListWait:
			if(!((Avg)context).tHttp.isBusy()) {
				final int status=((Avg)context).tHttp.getErrorStatus();
				((Avg)context).tHttp.clearErrorStatus();
				// List failures go straight to the retry dialog, with no automatic retries as
				// downloads get.
				if(status!=THttp.StatusNoError) {
					retryPhase=PhaseGetList;
					showRetryDialog();
					break;
				}
				files=((Avg)context).tstorage.loadTextCache(ListFileName);
				filesDl=new ArrayList<String>();
				filesCounter=0;
				showProgress();
				setProgressMessage(MessageCheckingFiles);
				// Max covers every list line, but each pass increments progress only for entries
				// of its own kind.
				setProgressMax(files.size());
				phase=PhaseFileCheckMkh;
			}
			break;
		case PhaseFileCheckMkh:
			if(filesCounter>=files.size()) {
				filesCounter=0;
				counter=1;
				phase=PhaseFileCheckMkp;
				break;
			}
			// list line: file name, download path, size, md5
			array=files.get(filesCounter).split(Delimiter);
			{
				// Entries whose name resolves outside the storage directory are skipped without
				// touching progress.
				if(!isInStorage(array[0])) {
					filesCounter++;
					break;
				}
				final int no=array[0].lastIndexOf('.');
				if(no<0||(!array[0].substring(no).equals(PackageHeaderExt))) {
					filesCounter++;
					break;
				}
				// checkSize returns 0 for a missing file, so a missing header falls into the
				// size<8 branch and both files are deleted and queued.
				long size=checkSize(array[0]);
				int oksize=Integer.parseInt(array[2]);
				boolean updateMkh;
				boolean updateMkp;
				boolean dl;
	
				if(size<8) {
					updateMkh=true;
					updateMkp=true;
					dl=false;
				} else if(checkVersion(array[1])) {
					if(size==oksize) {
						updateMkh=false;
						updateMkp=false;
						dl=true;
					} else {
						// A header larger than expected is deleted; a shorter one is left in
						// place, and both cases are queued.
						updateMkh=size>oksize;
						updateMkp=false;
						dl=false;
					}
				} else {
					updateMkh=true;
					updateMkp=true;
					dl=false;
				}
				final String prefix=array[0].substring(0,no);
				// Deleting the .mkp here, before the Mkp pass runs, makes that pass see size 0 and
				// queue the data file as well; this is why the passes run in this order.
				if(updateMkh) {
					((Avg)context).tstorage.rm(prefix+PackageHeaderExt);
				}
				if(updateMkp) {
					((Avg)context).tstorage.rm(prefix+PackageDataExt);
				}
				// dl true means the local copy matched and nothing is queued.
				if(!dl) {
					filesDl.add(files.get(filesCounter));
				}
				counter++;
				incProgress();
			}
			filesCounter++;
			break;
		case PhaseFileCheckMkp:
			if(filesCounter>=files.size()) {
				retry=0;
				filesCounter=0;
				phase=PhaseFileCheckOther;
				break;
			}
			array=files.get(filesCounter).split(Delimiter);
			{
				if(!isInStorage(array[0])) {
					filesCounter++;
					break;
				}
				final int no=array[0].lastIndexOf('.');
				if(no<0||(!array[0].substring(no).equals(PackageDataExt))) {
					filesCounter++;
					break;
				}
				final long filesize=checkSize(array[0]);
				final long oksize=Integer.parseInt(array[2]);
				boolean dl;
	
				// Same size rule as the header pass: an equal size is kept, a larger file is
				// removed, and a shorter one stays but is queued.
				if(filesize==oksize) {
					dl=true;
				} else if(filesize>oksize) {
					((Avg)context).tstorage.rm(array[0]);
					dl=false;
				} else {
					dl=false;
				}
				if(!dl) {
					filesDl.add(files.get(filesCounter));
				}
				counter++;
				incProgress();
			}
			filesCounter++;
			break;
		case PhaseFileCheckOther:
			if(filesCounter>=files.size()) {
				retry=0;
				filesCounter=0;
				phase=PhaseFileDownload;
				break;
			}
			array=files.get(filesCounter).split(Delimiter);
			{
				if(!isInStorage(array[0])) {
					filesCounter++;
					break;
				}
				final int no=array[0].lastIndexOf('.');
				// Names with no dot are skipped in all three passes, so they are never checked or
				// downloaded.
				if(no<0||array[0].substring(no).equals(PackageHeaderExt)||array[0].substring(no).equals(PackageDataExt)) {
					filesCounter++;
					break;
				}
				final long filesize=checkSize(array[0]);
				final long oksize=Integer.parseInt(array[2]);
				boolean dl;
	
				if(filesize==oksize) {
					dl=true;
				} else if(filesize>oksize) {
					((Avg)context).tstorage.rm(array[0]);
					dl=false;
				} else {
					dl=false;
				}
				if(!dl) {
					filesDl.add(files.get(filesCounter));
				}
				counter++;
				incProgress();
			}
			filesCounter++;
			break;
		case PhaseFileDownload:
			if(filesCounter>=filesDl.size()) {
				// Records 2 for the bought list and 1 for the trial list, then persists the value.
				if(((Avg)context).authentication.bought) {
					((Avg)context).globaldata.environment.setDownloadedFiles(2);
				} else {
					((Avg)context).globaldata.environment.setDownloadedFiles(1);
				}
				((Avg)context).tstorage.saveGlobalData();
				phase=PhaseEnd;
				break;
			}
			LogUtil.log("PhaseFileDownload:"+(filesCounter+1)+"/"+filesDl.size());
			array=filesDl.get(filesCounter).split(Delimiter);
			((Avg)context).tHttp2.execute(array[0],array[1]);
			showProgress();
			setProgressMessage(MessageProgress+(filesCounter+1)+"/"+filesDl.size()+MessageDownloading+(((Avg)context).debugFlag?array[1]:""));
			// Progress during a download is in KiB; a 500-byte file gives 0, which setProgressMax
			// raises to 1.
			setProgressMax(Integer.parseInt(array[2])/1024);
			phase=PhaseFileDownloadWait;
			break;
		case PhaseFileDownloadWait:
			if(!((Avg)context).tHttp2.isBusy()) {
				final int status=((Avg)context).tHttp2.getErrorStatus();
				((Avg)context).tHttp2.clearErrorStatus();
				LogUtil.log("PhaseFileDownloadWait:status:"+status);
				// Failures 1 to 3 re-request the same entry silently; the fourth resets the count
				// and asks the user. An I/O status gets the storage message instead.
				if(status!=THttp.StatusNoError) {
					retry++;
					if(retry>3) {
						retry=0;
						retryPhase=PhaseFileDownload;
						if(status==THttp.StatusIOError) {
							showStorageErrorDialog();
						} else {
							showRetryDialog();
						}
					} else {
						phase=PhaseFileDownload;
					}
					break;
				}
				setProgressMessage(MessageProgress+(filesCounter+1)+"/"+filesDl.size()+MessageCheckingFile+(((Avg)context).debugFlag?array[1]:""));
				phase=PhaseFileCheck;
			}
			break;
		case PhaseFileCheck:
			// Size is checked before version and MD5. A longer file is removed; a shorter one is
			// kept and the same entry is requested again, up to three times before the dialog.
			final long size=checkSize(array[0]);
			// The expected size is parsed as an int, so list sizes must fit in an int.
			final long ok=Integer.parseInt(array[2]);
			if(size==ok) {
				LogUtil.log("size ok");
			} else {
				LogUtil.log("size ng");
				if(size>ok) {
					((Avg)context).tstorage.rm(array[0]);
				}
				retry++;
				phase=PhaseFileDownload;
				if(retry>3) {
					retry=0;
					retryPhase=PhaseFileDownload;
					showRetryDialog();
				}
				break;
			}
			// The version comes from the download path, not the local name. On a mismatch the file
			// is removed and the run stops behind the error dialog, with the result set to cancel.
			if(checkVersion(array[1])) {
				LogUtil.log("version ok");
			} else {
				LogUtil.log("version ng");
				((Avg)context).tstorage.rm(array[0]);
				showErrorDialog();
				result=ResultCancel;
				break;
			}
		    // Kept in a field so the progress dialog's cancel listener can cancel it.
		    task=new Task(context);
		    task.execute(array[0],array[3]);
			phase=PhaseFileCheckMD5Wait;
			break;
		case PhaseFileCheckMD5Wait:
			if(task==null) {
			} else if(task.getStatus()==AsyncTask.Status.FINISHED) {
				if(task.getResult()) {
					LogUtil.log("MD5 ok");
					{
						final int no=array[0].lastIndexOf('.');
						// A verified .mkh file registers a new pack under its name without the
						// extension; no>0 excludes names that start with the dot.
						if(no>0&&array[0].substring(no).equals(PackageHeaderExt)) {
							((Avg)context).tstorage.initializePack(
								((Avg)context).tstorage.newPack(),
								array[0].substring(0,no));
							LogUtil.log("initializePack:"+array[0].substring(0,no));
						}
					}
					filesCounter++;
					retry=0;
					phase=PhaseFileDownload;
				} else {
					LogUtil.log("MD5 ng");
					((Avg)context).tstorage.rm(task.getFilename());
					phase=PhaseFileDownload;
				}
			}
			break;
			
		// Reached when the user cancels the progress dialog; both ways out of this dialog end the
		// run.
		case PhaseCancel:
			{
				AlertDialog.Builder builder=new AlertDialog.Builder(context);
				builder.setMessage(MessageInterrupted);
				builder.setPositiveButton(ButtonOk,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						phase=PhaseEnd;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						phase=PhaseEnd;
					}
				});
				builder.setCancelable(true);
				builder.create().show();
				phase=PhaseDialogWait;
			}
			break;
		case PhaseEnd:
			// Dismisses the progress dialog so a later run builds a fresh one.
			hideProgress();
			phase=PhaseNone;
			break;
		}
		return true;
	}
	public boolean isBusy() {
		return phase!=PhaseNone;
	}
	private void showStartDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setMessage((checkUpdate?
			MessageCheckUpdate:
			MessageDownloadNeeded)+"\nこれにはしばらく時間がかかります");
		builder.setPositiveButton(ButtonRun,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				phase=PhaseGetList;
			}
		});
		builder.setNegativeButton(checkUpdate?ButtonCancel:ButtonQuit,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				result=ResultCancel;
				phase=PhaseEnd;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result=ResultCancel;
				phase=PhaseEnd;
			}
		});
		builder.setCancelable(true);
		AlertDialog d=builder.create();
		// Touches outside are ignored, so only the buttons or the back key leave this dialog.
		d.setCanceledOnTouchOutside(false);
		d.show();
		phase=PhaseDialogWait;
	}
	private void showErrorDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setMessage(MessageConnectionFailed);
		builder.setPositiveButton(ButtonOk,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				phase=PhaseEnd;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				phase=PhaseEnd;
			}
		});
		builder.setCancelable(true);
		builder.create().show();
		phase=PhaseDialogWait;
	}
	/**
	 * Retry returns to retryPhase; Quit or back marks the result as cancelled and ends the run.
	 */
	private void showRetryDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setMessage(MessageConnectionFailed);
		builder.setPositiveButton(ButtonRetry,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				phase=retryPhase;
			}
		});
		builder.setNegativeButton(ButtonQuit,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				result=ResultCancel;
				phase=PhaseEnd;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result=ResultCancel;
				phase=PhaseEnd;
			}
		});
		builder.setCancelable(true);
		builder.create().show();
		phase=PhaseDialogWait;
	}
	/**
	 * Same flow as the retry dialog, but with a message about storage access and free space.
	 */
	private void showStorageErrorDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setMessage("SDメモリへのアクセスに失敗しました\n十分な空き容量があるか確認してください");
		builder.setPositiveButton(ButtonRetry,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				phase=retryPhase;
			}
		});
		builder.setNegativeButton(ButtonQuit,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				result=ResultCancel;
				phase=PhaseEnd;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result=ResultCancel;
				phase=PhaseEnd;
			}
		});
		builder.setCancelable(true);
		builder.create().show();
		phase=PhaseDialogWait;
	}
	/**
	 * Created once and reused across phases until hideProgress clears it. Cancelling it stops any
	 * busy download and the MD5 task before moving to PhaseCancel.
	 */
	private void showProgress() {
		if(progressDialog==null) {
			progressDialog=new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setProgressMessage("\n");
			setProgressMax(0);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(((Avg)context).tHttp2.isBusy()) {
						((Avg)context).tHttp2.cancel(false);
					}
					if(task!=null) {
						task.cancel(true);
					}
					result=ResultCancel;
					phase=PhaseCancel;
				}
			});
			progressDialog.show();
		}
	}
	private void hideProgress() {
		if(progressDialog!=null) {
			progressDialog.dismiss();
			progressDialog=null;
		}
	}
	public void setProgressMessage(String message) {
		if(progressDialog!=null) {
			progressDialog.setMessage(message);
		}
	}
	/**
	 * Also resets the bar to 0, so each new file starts empty; a max of 0 becomes 1.
	 */
	public void setProgressMax(int max) {
		if(progressDialog!=null) {
			if(max==0) {
				max=1;
			}
			progressDialog.setMax(max);
			progressDialog.setProgress(0);
		}
	}
	public void setProgress(int progress) {
		if(progressDialog!=null) {
			progressDialog.setProgress(progress);
		}
	}
	public void incProgress() {
		if(progressDialog!=null) {
			progressDialog.incrementProgressBy(1);
		}
	}
	public int getResult() {
		return result;
	}
	/**
	 * File.length gives 0 for a missing file, which the callers treat as a size mismatch.
	 */
	private long checkSize(String filename) {
		final File file=new File(((Avg)context).tstorage.storagePath+filename);
		return file.length();
	}
	/**
	 * True only when the canonical storage directory is a strict ancestor of the file. For
	 * example, "../x.mkh" resolves above the base and gives false, and so does any IOException.
	 */
	private boolean isInStorage(String filename) {
		try {
			final File base=new File(((Avg)context).tstorage.storagePath).getCanonicalFile();
			final File file=new File(((Avg)context).tstorage.storagePath+filename).getCanonicalFile();
			for(File f=file.getParentFile();f!=null;f=f.getParentFile()) {
				if(f.equals(base)) {
					return true;
				}
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Takes the last path segment and splits it on dots. "pack/base.12.mkh" compares "12" with
	 * getVersionPack2("base.mkh"). Names with fewer than three parts, or whose third part is not
	 * mkh, pass without a check.
	 */
	private boolean checkVersion(String path) {
		final String f;
		{
			final int no=path.lastIndexOf('/');
			if(no>=0) {
				f=path.substring(no+1);
			} else {
				f=path;
			}
		}
		final String[] n=f.split("\\.");
		if(n.length<3) {
			return true;
		}
		if(!(("."+n[2]).equals(PackageHeaderExt))) {
			return true;
		}
		return n[1].equals(((Avg)context).tstorage.getVersionPack2(n[0]+"."+n[2]));
		
	}
	/**
	 * Digest bytes become two lowercase hex digits each; Formatter renders negative bytes
	 * unsigned, so -1 gives "ff". The comparison with md5 is exact and case-sensitive.
	 */
	private boolean checkMD5(String path,String md5) {
		String m="";
		MessageDigest md=null;
		InputStream stream=null;
		try {
			String s=((Avg)context).tstorage.storagePath+path;
			stream=new FileInputStream(s);
			md=MessageDigest.getInstance("MD5");
			byte[] arr=new byte[4096];
	        while(true) {
	        	final int size=stream.read(arr, 0, arr.length);
	        	if(size<0) {
	        		break;
	        	}
	        	md.update(arr,0,size);
	        }
	    } catch (java.io.IOException e) {
	    	e.printStackTrace();
	    } catch(NoSuchAlgorithmException e) {
	    	e.printStackTrace();
	    } finally {
	        if(stream!=null) {
	            try {
	            	stream.close();
	            } catch (java.io.IOException e) {
	            }
	        }
	    }
		final byte[] b=md.digest();
		for(int i=0;i<b.length;i++) {
			m=m+String.format("%02x",Byte.valueOf(b[i]));
		}
		return m.equals(md5);
	}

	
	/**
	 * Computes the same digest as checkMD5 off the UI thread and drives the outer progress bar in
	 * KiB as it reads.
	 */
	class Task extends AsyncTask<String,Void,Boolean> {
		private Context context;
		private String filename;
		private boolean result;
		public Task(Context cont) {
			context=cont;
		}
		@Override
		protected void onPreExecute() {
			result=false;
		}
		@Override
		protected Boolean doInBackground(String... filedata) {
			// Stored so MD5Wait can delete the right file after a mismatch.
			filename=filedata[0];
			String filemd5=filedata[1];
			LogUtil.log("Check MD5 start:"+filename);
			String m="";
			MessageDigest md=null;
			InputStream stream=null;
			try {
				String s=((Avg)context).tstorage.storagePath+filename;
				long sz=new File(s).length();
				setProgressMax((int)(sz/1024));
				long pr=0;
				stream=new FileInputStream(s);
				md=MessageDigest.getInstance("MD5");
				byte[] arr=new byte[4096];
		        while(true) {
		        	final int size=stream.read(arr, 0, arr.length);
		        	if(size<0) {
		        		break;
		        	}
		        	// Cancellation is checked after each 4096-byte read; nulling the expected
		        	// value makes the final equals return false.
		        	if(isCancelled()) {
		        		filemd5=null;
		        		break;
		        	}
		        	md.update(arr,0,size);
		    		pr+=size;
		    		setProgress((int)(pr/1024));
		        }
		    } catch (java.io.IOException e) {
		    	e.printStackTrace();
		    } catch(NoSuchAlgorithmException e) {
		    	e.printStackTrace();
		    } finally {
		        if(stream!=null) {
		            try {
		            	stream.close();
		            } catch (java.io.IOException e) {
		            }
		        }
		    }
			final byte[] b=md.digest();
			for(int i=0;i<b.length;i++) {
				m=m+String.format("%02x",Byte.valueOf(b[i]));
			}
			LogUtil.log(m);
			return m.equals(filemd5);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			LogUtil.log("Check MD5 end:"+result);
			// The field is written only here, so a cancelled task keeps the false value set in
			// onPreExecute.
			this.result=result;
		}
		@Override
		protected void onCancelled() {
			LogUtil.log("Check MD5 Cancelled");
		}
		private boolean getResult() {
			return result;
		}
		private String getFilename() {
			return filename;
		}
	}
	class Task2 extends AsyncTask<String,Void,Void> {
		private Context context;
		private int max;
		private int count;
		private RandomAccessFile stream=null;
		public Task2(Context cont) {
			context=cont;
			max=0;
			count=0;
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Void doInBackground(String... filedata) {
			return null;
		}
		@Override
		protected void onPostExecute(final Void nouse) {
			LogUtil.log("TDownLoadFiles Task2#onPostExecute");
		}
		@Override
		protected void onCancelled() {
			LogUtil.log("TDownLoadFiles Task2#onCancelled");
		}
		private int getMax() {
			return max;
		}
		private int getSize() {
			return count;
		}
	}
   	/**
   	 * Name under which the fetched list is cached and read back.
   	 */
   	private static final String ListFileName="list.txt";
	private static final String ListFileNameBuy="listbuy";
	private static final String ListFileNameTry="listtry";
	private static final String PackageHeaderExt=".mkh";
	private static final String PackageDataExt=".mkp";
	/**
	 * Separates a list line into name, download path, size in bytes and MD5 hex.
	 */
	private static final String Delimiter=",";
	private static final String MessageProgress="進行状況 ";
	private static final String MessageCheckingFiles="ダウンロード済みファイルチェック中";
	private static final String MessageDownloading="\n通信中... ";
   	private static final String MessageCheckingFile="\nファイルチェック中... ";
	private static final String MessageInterrupted="処理を中断しました";
	private static final String MessageDownloadNeeded="ゲームを開始するのに必要なデータを\nサーバーからダウンロードします";
	private static final String MessageConnectionFailed="通信に失敗しました";
	private static final String ButtonRetry="再実行";
	private static final String ButtonQuit="終了";
	private static final String ButtonOk="確認";
	private static final String ButtonRun="実行";
	private static final String ButtonCancel="取消";
	private static final String MessageCheckUpdate="アップデートを確認します";

}
