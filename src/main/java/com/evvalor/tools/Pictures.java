/*
 * Creates directories, writes bitmaps as JPEG and loads images from files or streams, downsampling
 * file images toward a 200 by 400 target. decodeFile reads each file twice: first for its size,
 * then for the sampled pixels. Every decode reads through FlushedInputStream, whose skip keeps
 * going until the requested bytes are passed or the stream ends.
 */
package com.evvalor.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Pictures {


    private static final int REQUIRED_SIZE_X = 200;
    private static final int REQUIRED_SIZE_Y = 400;

    //Directory must be created before save file
    public static void checkDir(String path){
        // The dummy file name puts a slash after the last part of path, so the loop creates that
        // directory too. Each mkdir makes one level, parents first. For example, "/a/b" becomes
        // "/a/b/aa.dat" and creates /a, then /a/b; starting the search at 1 skips the leading
        // slash.
        path += "/aa.dat";
        int ind = 0;
        for(;;) {
            ind++;
            ind = path.indexOf('/', ind);
            if(ind == -1) break;
            File dir = new File(path.substring(0, ind));
            if(!dir.isDirectory()){
                dir.mkdir();
            }
        }
    }


    /**
     * Returns 2 when the file cannot be read and 0 after setting the image. A decode that fails
     * still returns 0, with a null bitmap.
     */
    public static int show(ImageView imgView, String name){
        Bitmap photo;
        File file = new File(name);
        if (!file.canRead()){
            Log.e("+++","Pictures.show() file not found:"+name);
            return 2;
        }
        photo = decodeFile(file);
        imgView.setImageBitmap(photo);
        return 0;
    }

    public static void storeBitmap(Bitmap bmp, String filename){
        File f = new File(filename);
        try{
            // createNewFile returns false for an existing file, which is then overwritten. The
            // parent directory must already exist; see checkDir.
            f.createNewFile();
        }catch(Exception ex){
            Log.e("+++","ERROR cannot create:"+filename);
            return;
        }
        if(!f.canWrite()){
            Log.e("+++","ERROR cannot write:"+filename);
            return;
        }
        try (OutputStream out = new FileOutputStream(f)) {
            // Quality 85 of 100; try-with-resources closes the stream.
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Decodes at full size, and any exception gives null. The stream passed in is not closed here.
     */
    public static Bitmap decodeStream(InputStream is){
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = 1;
            o.inDither = false;
            o.inPurgeable = true;
            o.inInputShareable = false;
            o.inTempStorage = new byte[32*1024];
            is = new FlushedInputStream(is);
            // decode with inSampleSize
            return BitmapFactory.decodeStream(is, null, o);
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap decodeFile(File f){
        if(f == null) return null;
        try {
            FileInputStream in = new FileInputStream(f);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream boundsIn = new FlushedInputStream(in);

            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeStream(boundsIn, null, o);
            boundsIn.close();

            int scale = 1;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;

            // Halves while both halves stay at or above the target. For example, 1600x3200 goes to
            // 800x1600, 400x800 and 200x400; the next half, 100, is below 200, so scale ends at 8.
            while((width_tmp/2) >= REQUIRED_SIZE_X && (height_tmp/2) >= REQUIRED_SIZE_Y){
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }

            // decode with inSampleSize
            in = new FileInputStream(f);
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The power of two from the loop; the decoder keeps one pixel in every scale along
            // each side.
            o2.inSampleSize = scale;
            o2.inDither = false;
            o2.inPurgeable = true;
            o2.inInputShareable = false;
            o2.inTempStorage = new byte[32*1024];

            InputStream decodeIn = new FlushedInputStream(in);

            Bitmap bitmap = BitmapFactory.decodeStream(decodeIn, null, o2);
            decodeIn.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }


    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            long bytesSkipped = totalBytesSkipped;
            while (totalBytesSkipped < n) {
                // A stream's skip can return 0 before its end. Reading one byte then tells a stall
                // from the end, so callers get the full n unless the stream ends.
                bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) break;  // we reached EOF
                    else bytesSkipped = 1; // we read one byte
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

}
