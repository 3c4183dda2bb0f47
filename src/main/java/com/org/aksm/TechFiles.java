/*
 * Runs the system document picker and document creator for MainActivity through a headless
 * fragment, and turns picked media into size-limited previews. from attaches one shared instance
 * under a fixed tag. pick or save stores one pending callback or export file and launches the
 * system UI with request code 1 or 2; onActivityResult takes and clears that pending state.
 * Exports copy the file on a shared single-thread executor and report through toasts on the UI
 * thread. The static helpers copy a picked URI into a cache temp file, check its size and type,
 * and return a downscaled, orientation-corrected bitmap or a video's first frame with its
 * duration.
 */
package com.org.aksm;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TechFiles extends Fragment {
    interface Pick { void ready(Uri uri); }
    static final class Preview {
        final Bitmap bitmap;
        final long duration;
        Preview(Bitmap bitmap,long duration){this.bitmap=bitmap;this.duration=duration;}
    }
    /**
     * One thread runs every export, so two saves never write at the same time.
     */
    static final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * Holds only one pending request: calling pick again before a result arrives replaces the
     * earlier callback.
     */
    private Pick callback;
    /**
     * Kept in the saved state, so a chosen export still gets written when the activity is
     * recreated while the document creator is open.
     */
    private File export;
    @Override public void onCreate(Bundle state){super.onCreate(state);if(state!=null&&state.getString("export")!=null)export=new File(state.getString("export"));}
    @Override public void onSaveInstanceState(Bundle state){super.onSaveInstanceState(state);if(export!=null)state.putString("export",export.getPath());}
    static TechFiles from(MainActivity a){
        TechFiles f=(TechFiles)a.getFragmentManager().findFragmentByTag("tech-files");
        // commitNow attaches the fragment before returning, so callers can launch pick or save on
        // it straight away.
        if(f==null){f=new TechFiles();a.getFragmentManager().beginTransaction().add(f,"tech-files").commitNow();}
        return f;
    }
    void pick(Pick first){pick(first,false);}
    void pick(Pick first,boolean motionMedia){
        callback=first;
        // Motion media uses the wildcard base type and is narrowed by EXTRA_MIME_TYPES to JPEG,
        // PNG, MP4 and QuickTime.
        Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(motionMedia?"*/*":"image/*");
        if(motionMedia)intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/jpeg","image/png","video/mp4","video/quicktime"});
        // Clearing the callback on failure keeps a stale one from firing on a later result.
        try{startActivityForResult(intent,1);}catch(ActivityNotFoundException error){callback=null;((MainActivity)getActivity()).toast("系统图片选择器不可用");}
    }
    void save(File source,String name,String mime){
        export=source;
        try{startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE,name),2);}
        catch(ActivityNotFoundException error){export=null;((MainActivity)getActivity()).toast("系统文件选择器不可用");}
    }
    @Override public void onActivityResult(int requestCode,int result,Intent data){
        super.onActivityResult(requestCode,result,data);
        MainActivity activity=(MainActivity)getActivity();
        // A cancelled or empty result yields a null uri, which both branches treat as nothing to
        // do.
        Uri uri=result==Activity.RESULT_OK&&data!=null?data.getData():null;
        if(requestCode==1){
            // The callback is cleared before it is invoked, so it can safely call pick again, and
            // a cancel also drops it.
            Pick ready=callback;callback=null;
            if(uri!=null&&ready!=null)ready.ready(uri);
            return;
        }
        if(requestCode!=2)return;
        // The export file is consumed even when nothing gets written, so a later unrelated result
        // cannot reuse it.
        File source=export;export=null;
        if(uri==null||source==null||activity==null)return;
        worker.execute(()->{
            // openOutputStream may return null, which is turned into the failure toast by the next
            // line.
            try(InputStream read=new FileInputStream(source);OutputStream write=activity.getContentResolver().openOutputStream(uri,"w")){
                if(write==null)throw new IOException();
                byte[] buffer=new byte[32768];int count;while((count=read.read(buffer))!=-1)write.write(buffer,0,count);
                write.flush();activity.runOnUiThread(()->activity.toast("作品已导出"));
            }catch(Exception error){activity.runOnUiThread(()->activity.toast("未能保存到所选位置"));}
        });
    }
    static Bitmap decode(MainActivity activity,Uri uri)throws IOException{
        if(Build.VERSION.SDK_INT>=28)return ImageDecoder.decodeBitmap(ImageDecoder.createSource(activity.getContentResolver(),uri),(decoder,info,source)->{
            int width=info.getSize().getWidth(),height=info.getSize().getHeight();
            // Caps the longest side at 1440 without upscaling: 4000x3000 gives scale 0.36 and a
            // 1440x1080 target, while 1000x800 keeps scale 1. This branch returns directly and
            // skips the Matrix step below.
            double scale=Math.min(1,1440d/Math.max(width,height));
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            decoder.setTargetSize(Math.max(1,(int)(width*scale)),Math.max(1,(int)(height*scale)));
        });
        // The first pass reads only the dimensions, so the full image is not allocated yet.
        BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;
        try(InputStream stream=activity.getContentResolver().openInputStream(uri)){BitmapFactory.decodeStream(stream,null,options);} 
        options.inJustDecodeBounds=false;options.inSampleSize=1;
        while(Math.max(options.outHeight,options.outWidth)/options.inSampleSize>1800)options.inSampleSize*=2;
        Bitmap decoded;try(InputStream stream=activity.getContentResolver().openInputStream(uri)){decoded=BitmapFactory.decodeStream(stream,null,options);}
        if(decoded==null)throw new IOException("照片无法读取");
        Matrix orientation=new Matrix();
        // The stream is opened a third time for the orientation tag; a read failure leaves the
        // identity matrix and the unrotated bitmap.
        try(InputStream stream=activity.getContentResolver().openInputStream(uri)){
            switch(new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL)){
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:orientation.setScale(-1,1);break;
                case ExifInterface.ORIENTATION_ROTATE_180:orientation.setRotate(180);break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:orientation.setScale(1,-1);break;
                case ExifInterface.ORIENTATION_TRANSPOSE:orientation.setRotate(90);orientation.postScale(-1,1);break;
                case ExifInterface.ORIENTATION_ROTATE_90:orientation.setRotate(90);break;
                case ExifInterface.ORIENTATION_TRANSVERSE:orientation.setRotate(-90);orientation.postScale(-1,1);break;
                case ExifInterface.ORIENTATION_ROTATE_270:orientation.setRotate(-90);break;
            }
        }catch(IOException ignored){}
        return orientation.isIdentity()?decoded:Bitmap.createBitmap(decoded,0,0,decoded.getWidth(),decoded.getHeight(),orientation,true);
    }
    /**
     * Allows still images only, each at most 5 MB.
     */
    static Bitmap creativeImage(MainActivity activity,Uri uri)throws IOException{return localPreview(activity,uri,5,false).bitmap;}
    static Preview localPreview(MainActivity activity,Uri uri,int maxImageMB,boolean allowVideo)throws IOException{
        // When video is allowed, the copy cap is 50 MB, and images are still checked against
        // maxImageMB afterwards. With 5 this gives 5242880 bytes.
        int maxBytes=(allowVideo?50:maxImageMB)*1024*1024;File temporary=File.createTempFile("creative-input-",".media",activity.getCacheDir());
        // The finally block deletes the temp file on every path, including thrown errors.
        try{
            // Copy the picked media into a local temp file, enforcing the size limit while copying
            try(InputStream read=activity.getContentResolver().openInputStream(uri);OutputStream write=new FileOutputStream(temporary)){
                if(read==null)throw new IOException("无法读取所选图片");
                // The copy stops as soon as the running total passes the cap, so an oversized file
                // is never fully read.
                byte[] buffer=new byte[32768];int count,total=0;while((count=read.read(buffer))!=-1){total+=count;if(total>maxBytes)throw new IOException(allowVideo?"单个素材不能超过 50 MB":"单张图片不能超过 "+maxImageMB+" MB");write.write(buffer,0,count);}
            }
            // The format is sniffed from the copied bytes, not from the type the picker reported.
            BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(temporary.getPath(),bounds);
            if("image/jpeg".equals(bounds.outMimeType)||"image/png".equals(bounds.outMimeType)){
                if(temporary.length()>maxImageMB*1024L*1024)throw new IOException("单张图片不能超过 "+maxImageMB+" MB");
                if(bounds.outWidth<1||bounds.outHeight<1)throw new IOException("图片文件损坏或无法解码");
                // The bitmap is decoded from the temp file before the finally block deletes it.
                return new Preview(decode(activity,Uri.fromFile(temporary)),0);
            }
            // Anything that is not JPEG or PNG is handed to the video check.
            if(allowVideo)return videoFrame(temporary);
            throw new IOException("请选择 JPG 或 PNG 图片");
        }finally{temporary.delete();}
    }
    private static Preview videoFrame(File file)throws IOException{
        MediaMetadataRetriever retriever=new MediaMetadataRetriever();
        // Parse failures and retriever errors are RuntimeExceptions and are rethrown as
        // IOException, while the IOExceptions thrown inside pass through unchanged.
        try{
            retriever.setDataSource(file.getPath());
            String type=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            boolean video="video/mp4".equals(type)||"video/quicktime".equals(type);
            if(!video||!"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)))throw new IOException("原始素材支持 JPG、PNG、MP4 和 MOV");
            // A missing duration makes parseLong throw, and that lands in the RuntimeException
            // handler. Duration is in milliseconds, so 30000 is the 30-second limit.
            long duration=Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if(duration<=0||duration>30000)throw new IOException("视频时长需在 30 秒以内");
            Bitmap frame;
            if(Build.VERSION.SDK_INT>=27){
                int width=Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),height=Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                // Caps the longest side at 720: 1920x1080 gives scale 0.375 and a 720x405 frame.
                double scale=Math.min(1,720d/Math.max(width,height));
                frame=retriever.getScaledFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC,Math.max(1,(int)(width*scale)),Math.max(1,(int)(height*scale)));
            }else frame=retriever.getFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if(frame==null)throw new IOException("无法预览视频首帧");
            return new Preview(frame,duration);
        }catch(RuntimeException error){throw new IOException("无法读取素材格式或时长");}
        finally{retriever.release();}
    }
}
