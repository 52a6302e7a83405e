/*
 * Downloads one song, chosen by a genre and a song index, into a folder on external storage, then
 * can make it the device's ringtone, notification or alarm sound. doInBackground calls getFile,
 * which streams the URL from Lists.audio_links to the file named in Lists.audio_save_name while it
 * drives the progress bar and polls the shared MainActivity.stopDwnld flag. onPostExecute then
 * runs on the UI thread, shows the result and calls one of the three tone setters. Last, it resets
 * the progress bar, the download button and the shared flags MediaplayerFragment.dwnld_btn_state
 * and MainActivity.stopDwnld for the next task.
 */
package com.selnevo.shiva;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SaveToSDTask extends AsyncTask<Void, String, String>{	 
	
	/**
	 * err is written by getFile on the background thread and read in onPostExecute on the UI
	 * thread; AsyncTask orders those two calls, so the field needs no locking.
	 */
	private boolean err=false,set_ringtone=false;
	/**
	 * genre_index and aud_index pick the row and column in Lists.audio_links and
	 * Lists.audio_save_name; choice picks the tone type: 0 ringtone, 1 notification, 2 alarm, and
	 * any other value sets nothing and shows no message.
	 */
	private int genre_index,aud_index,choice;
	private Context context;
	private TextView tv;
	ProgressBar mProgress;
	private ImageButton download;
	
	/**
	 * Constructor for this class
	 * pass Context,genre_index,aud_index,progress(Progress bar object),
	 * set_ringtone (boolean for ringtone setting),download(ImageButton)
	 * choice (for setting choice of ringtone 0-ringtone,1-sms tone, 2-alarmtone)
	 */
	
	public SaveToSDTask(Context context, int genre_index,int aud_index,ProgressBar progress,boolean set_ringtone,ImageButton download,int choice) {
		this.genre_index=genre_index;
		this.aud_index=aud_index;
		this.context = context;
		this.mProgress =progress;
		this.set_ringtone=set_ringtone;
		this.download=download;
		this.choice=choice;
	}
	

	
  /**
   * doInBackground Method takes variable arguments instead of a string. It overrides an
   * unimplemented abstract method.
   */
    @Override
    protected String doInBackground(Void... arg0) {
           // The outcome, failure included, reaches onPostExecute through the err field and not
           // through the return value, which is always null.
           getFile();       
     return null;
    }
 

 /**
  * onPostExecute method of AsyncTask
  */
 @Override
 protected void onPostExecute(String string) {

         // An error outranks a cancellation: if the transfer both failed and was stopped, only the
         // error message shows.
         if (err) {           
        	 Toast.makeText(context,R.string.err_saved,Toast.LENGTH_SHORT).show();
         }
         else if(MainActivity.stopDwnld)
         Toast.makeText(context,context.getString(R.string.cancelled),Toast.LENGTH_SHORT).show();
         else{
        // The boolean field and the method set_ringtone share a name; Java keeps fields and
        // methods apart, so the call below reaches the method.
        if(set_ringtone)	 {
        	switch(choice)
        	{
        	case 0: set_ringtone();
                     break;
        	case 1: set_smstone();
                     break;
        	case 2: set_alarmtone();
            	     break;
        	}
        }
        else{
             Toast.makeText(context,context.getString(R.string.dwnld_comp)+context.getString(R.string.dir_name),Toast.LENGTH_SHORT).show();
        }
         }
         // The progress bar, the button icon and state and the shared stop flag are reset on every
         // outcome. This lets the next download start clean.
         mProgress.setProgress(0);
         mProgress.setVisibility(View.INVISIBLE);
         download.setImageResource(R.drawable.download_small);
         MediaplayerFragment.dwnld_btn_state=false;
         MainActivity.stopDwnld=false;
         super.onPostExecute(null);
 }
 
 /**
  * Method Contains the code to fetch the audio file from server and save it 
  */
 private void getFile()
 { 
 	int count;
 	File saveFile = null;
 	
 	try{
        // An index outside the table, such as any song in the empty genre rows, throws here and
        // ends in the catch just like a network failure.
        URL url = new URL(Lists.audio_links[genre_index][aud_index]);//Download the file from the url
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        // HttpURLConnection gives -1 when the server sends no length; progress values then turn
        // negative, and the completeness test after the loop never matches.
        int lengthOfFile=connection.getContentLength();// determine the file size for the progress bar
        File file = new File(Environment.getExternalStorageDirectory().toString() + File.separator+context.getString(R.string.dir_name));//Create the folder on external storage
        file.mkdirs();
        // url.openStream opens a second connection, apart from the one whose length was read
        // above.
        InputStream input = new BufferedInputStream(url.openStream(), 8192); //Read bytes to the Buffer until there is nothing more to read(-1)
        saveFile = new File(Environment.getExternalStorageDirectory().toString() + File.separator + context.getString(R.string.dir_name)+ File.separator + Lists.audio_save_name[genre_index][aud_index]);
        OutputStream output = new FileOutputStream(saveFile);//Write data to the local location with a transport stream
        byte data[] = new byte[1024];
        long total = 0;
    	
        // The read runs before the stop flag is tested, so a cancel takes effect after at most one
        // more 1024-byte chunk, which is dropped unwritten.
        while ((count = input.read(data)) != -1 && !MainActivity.stopDwnld) {
        	total+=count;
           // total is a long, so total*100 cannot overflow on large files; for example 512 of 2048
           // bytes gives 51200/2048 = 25 percent.
           mProgress.setProgress((int)((total*100)/lengthOfFile));
           output.write(data, 0, count);
        }
       connection.disconnect();
       output.flush();
       output.close();
       input.close();
       // A cancelled download is kept only if every announced byte arrived; stopping at 1024 of
       // 2048 bytes deletes the file, while a flag set after the last chunk keeps it.
       if(MainActivity.stopDwnld&&total!=lengthOfFile)
       {
    	  saveFile.delete();
       }
       
 	}catch (Exception e) {
             Log.e("saving.error", e.toString());
             err = true;
             // A transfer that failed part way leaves a truncated file, so it is removed as well. A
             // failure before the file was opened, such as a song missing from the lists, left none.
             if (saveFile != null)
                 saveFile.delete();
 	}
 	
 }
 
 /**
  * Registers the saved file with MediaStore and makes it the default ringtone. It rebuilds the
  * same folder and name that getFile wrote, so it relies on a finished download.
  */
 public void set_ringtone()
 {
 String path=Environment.getExternalStorageDirectory().toString() + File.separator + context.getString(R.string.dir_name); 
 String file_name= Lists.audio_save_name[genre_index][aud_index];	
 File savedFile = new File(path, file_name);
      
 ContentValues values = new ContentValues();
 values.put(MediaStore.MediaColumns.DATA, savedFile.getAbsolutePath());
 values.put(MediaStore.MediaColumns.TITLE, file_name);
 values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
 values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.dir_name));
 values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
 values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
 values.put(MediaStore.Audio.Media.IS_ALARM, false);
 values.put(MediaStore.Audio.Media.IS_MUSIC, false);
 try {
	Uri uri = MediaStore.Audio.Media.getContentUriForPath(savedFile.getAbsolutePath());
	// Removing any row already stored for this path means the insert below does not add a second
	// entry when the same song is set again.
	context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{savedFile.getAbsolutePath()});
	Uri newUri = context.getContentResolver().insert(uri, values);		
	// The Uri returned by the insert is what the system stores as the default; any exception from
	// the delete, insert or settings call is caught and reported with the shared error message.
	RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);		
	Toast.makeText(context,context.getString(R.string.ring_set_saved)+context.getString(R.string.dir_name),Toast.LENGTH_SHORT).show();
  } catch (Exception e) {
	Log.e("saving.error", e.toString());
    Toast.makeText(context,context.getString(R.string.err_ring_set),Toast.LENGTH_SHORT).show();
  }
  
}
 /**
  * Follows the same steps as set_ringtone, but flags the row as a notification and sets it as the
  * default notification sound.
  */
 public void set_smstone()
 {
 String 	path=Environment.getExternalStorageDirectory().toString() + File.separator + context.getString(R.string.dir_name); 
 String file_name= Lists.audio_save_name[genre_index][aud_index];	
 File savedFile = new File(path, file_name);
    
 ContentValues values = new ContentValues();
 values.put(MediaStore.MediaColumns.DATA, savedFile.getAbsolutePath());
 values.put(MediaStore.MediaColumns.TITLE, file_name);
 values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
 values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.dir_name));
 values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
 values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
 values.put(MediaStore.Audio.Media.IS_ALARM, false);
 values.put(MediaStore.Audio.Media.IS_MUSIC, false);
 try {
	Uri uri = MediaStore.Audio.Media.getContentUriForPath(savedFile.getAbsolutePath());
	context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{savedFile.getAbsolutePath()});
	Uri newUri = context.getContentResolver().insert(uri, values);		
	RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, newUri);		
	Toast.makeText(context,context.getString(R.string.sms_set_saved)+context.getString(R.string.dir_name),Toast.LENGTH_SHORT).show();
  } catch (Exception e) {
	Log.e("saving.error", e.toString());
	Toast.makeText(context,context.getString(R.string.err_ring_set),Toast.LENGTH_SHORT).show(); 
	}
 }
 /**
  * Follows the same steps again with the alarm flag, and sets the file as the default alarm sound.
  */
 public void set_alarmtone()
 {
 String path=Environment.getExternalStorageDirectory().toString() + File.separator + context.getString(R.string.dir_name); 
 String file_name= Lists.audio_save_name[genre_index][aud_index];	
 File savedFile = new File(path, file_name);
    
 ContentValues values = new ContentValues();
 values.put(MediaStore.MediaColumns.DATA, savedFile.getAbsolutePath());
 values.put(MediaStore.MediaColumns.TITLE, file_name);
 values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
 values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.dir_name));
 values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
 values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
 values.put(MediaStore.Audio.Media.IS_ALARM, true);
 values.put(MediaStore.Audio.Media.IS_MUSIC, false);
 try {
	Uri uri = MediaStore.Audio.Media.getContentUriForPath(savedFile.getAbsolutePath());
	context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{savedFile.getAbsolutePath()});
	Uri newUri = context.getContentResolver().insert(uri, values);		
	RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, newUri);		
	Toast.makeText(context,context.getString(R.string.alarm_set_saved)+context.getString(R.string.dir_name),Toast.LENGTH_SHORT).show();
 } catch (Exception e) {
   Log.e("saving.error", e.toString());
   Toast.makeText(context,context.getString(R.string.err_ring_set),Toast.LENGTH_SHORT).show();
   }
 }
 
}
