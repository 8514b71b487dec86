/*
 * Static helpers for a multi-day race app's photo and location features. They map the current date
 * to a race day and to that day's start and end times, and store photos under
 * DCIM/Camera/joBerg2c_2016 on external storage, with a hidden thumbnail beside each photo. A
 * thumbnail has its photo's file name with a leading period, and getThumbnailPath and getPhotoPath
 * convert between the two. getThumbnails first creates missing thumbnails through checkThumbnails
 * and saveThumbnail, and deletes thumbnails whose photo is gone. The decode helpers downsample
 * with BitmapFactory before applying the EXIF rotation from getRotationMatrix, and the rest format
 * timestamps and coordinates as text.
 */
package com.zalsano.joburg2c.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import com.zalsano.common.util.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Joberg2cHelper {

    private static final String TAG = "JOBURG2C_HELPER";
    /**
     * ISO 8601 pattern whose five-letter zone field getTimestamp normalizes to a +HH:MM offset;
     * TIMEZONE_LENGTH is that offset's length without the colon.
     */
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    private static final int TIMEZONE_LENGTH = 5;
    private static final String PHOTOS_PARENT_DIRECTORY = "joBerg2c_2016";
    private static final String PHOTOS_CHILD_DIRECTORY = "Day ";
    private static final String FILE_TYPE = ".jpg";
    private static final int RACE_DAYS = 9;

    /**
     * Two entries per race day, start then end, for RACE_DAYS days (18 strings); getRaceTime reads
     * day d's start at index 2(d-1) and its end at 2(d-1)+1, parsed in the device's default time
     * zone with RACE_TIME_FORMAT.
     */
    private static String[] raceTimes =
            new String[] {"2016-04-22 08:00:00", "2016-04-22 17:00:00",
                          "2016-04-23 07:00:00", "2016-04-23 17:00:00",
                          "2016-04-24 07:00:00", "2016-04-24 17:00:00",
                          "2016-04-25 07:00:00", "2016-04-25 17:00:00",
                          "2016-04-26 06:30:00", "2016-04-26 17:00:00",
                          "2016-04-27 07:00:00", "2016-04-27 17:00:00",
                          "2016-04-28 07:00:00", "2016-04-28 17:00:00",
                          "2016-04-29 07:00:00", "2016-04-29 17:00:00",
                          "2016-04-30 07:00:00", "2016-04-30 17:00:00"};
    private static final String RACE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Midnight of the first race day and, below, midnight of the last, in the default time zone;
     * getCurrentDay rebuilds both from fresh Calendar instances on every call before comparing.
     */
    private static Calendar raceStart = Calendar.getInstance();
    static {
        raceStart.set(2016, Calendar.APRIL, 22, 0, 0, 0);
        raceStart.set(Calendar.MILLISECOND, 0);
    }

    private static Calendar raceEnd = Calendar.getInstance();
    static {
        raceEnd.set(2016, Calendar.APRIL, 30, 0, 0, 0);
        raceEnd.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Returns 0 before the race, the 1-based day number while strictly between raceStart and
     * raceEnd, and RACE_DAYS otherwise, so from midnight of the last day onward the result stays
     * at the final day.
     */
    public static int getCurrentDay() {
        int currentRaceDay = 0;

        raceStart = Calendar.getInstance();
        raceStart.set(2016, Calendar.APRIL, 22, 0, 0, 0);
        raceStart.set(Calendar.MILLISECOND, 0);

        raceEnd = Calendar.getInstance();
        raceEnd.set(2016, Calendar.APRIL, 30, 0, 0, 0);
        raceEnd.set(Calendar.MILLISECOND, 0);

        Calendar currentCalendar = Calendar.getInstance();

        if (currentCalendar.compareTo(raceStart) >= 0) {
            if (currentCalendar.compareTo(raceStart) > 0 && currentCalendar.compareTo(raceEnd) < 0) {
                // Day-of-year difference plus one: 24 April is two days after 22 April, giving day
                // 3. Both dates fall in the same year, so the difference never wraps.
                int currentDay = currentCalendar.get(Calendar.DAY_OF_YEAR);
                int raceStartDay = raceStart.get(Calendar.DAY_OF_YEAR);
                currentRaceDay = currentDay - raceStartDay + 1;
            } else {
                currentRaceDay = RACE_DAYS;
            }
        }

        return currentRaceDay;
    }

    /**
     * Returns the epoch milliseconds of a race day's start (raceStart true) or end, or -1 for a
     * day past RACE_DAYS or when parsing fails; days of zero or below are clamped to day 1, so
     * before the race the first day's times are used. Example: day 3 with raceStart false reads
     * index 5, 2016-04-24 17:00:00.
     */
    public static long getRaceTime(int currentRaceDay, boolean raceStart) {
        long raceTime = -1;
        if(currentRaceDay <= RACE_DAYS) {
            if(currentRaceDay <= 0) {
                currentRaceDay = 1;
            }

            int raceTimeArrayIndex;
            if(raceStart) {
                raceTimeArrayIndex = (currentRaceDay - 1) * 2;
            } else {
                raceTimeArrayIndex = ((currentRaceDay - 1) * 2) + 1;
            }

            String race_time = raceTimes[raceTimeArrayIndex];

            Calendar cal = Calendar.getInstance();
            DateFormat format = new SimpleDateFormat(RACE_TIME_FORMAT, Locale.ENGLISH);
            try {
                cal.setTime(format.parse(race_time));
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing race time! " + e);
                return raceTime;
            }

            raceTime = cal.getTimeInMillis();
        }


        return raceTime;
    }


    /**
     * Names a new photo joBerg2c_2016_<millis>.jpg from the current epoch milliseconds inside the
     * photo directory, which is created if absent; only the path is built, not the file, and two
     * calls in the same millisecond give the same name.
     */
    public static File getPhotoFile() {
        File photoDirectory = createDirectoryStructure();

        Date date = new Date();
        String path = photoDirectory.getAbsolutePath();

        File photoFile = new File(path + File.separator + PHOTOS_PARENT_DIRECTORY + "_"
                + date.getTime() + FILE_TYPE);
        return photoFile;
    }

    /**
     * Creates DCIM/Camera/joBerg2c_2016 under external storage when missing; getPhotos and
     * getThumbnails build the same path without creating it.
     */
    private static File createDirectoryStructure() {
        File sdCardDirectory = Environment.getExternalStorageDirectory();

        File photoDirectory = new File(sdCardDirectory.getAbsolutePath() + File.separator +
                "DCIM" + File.separator + "Camera" + File.separator + PHOTOS_PARENT_DIRECTORY );

        if(!photoDirectory.exists()) {
            photoDirectory.mkdirs();
        }

        return photoDirectory;
    }

    /**
     * Copies the image into a fresh photo file and returns its path. A failed copy is only logged;
     * its incomplete file is deleted, so the path returned names no file, which saveThumbnail and
     * getThumbnails pass over.
     */
    public static String copyImageFile(String imagePath) {
        File imageFile = new File(imagePath);


        File photoFile = getPhotoFile();

        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        // Convert to byte array
        try {
            fileInputStream = new FileInputStream(imageFile);
            // The whole image is held in one array sized by available() and written with a single
            // write, so memory use equals the file size.
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            fileInputStream.close();

            fileOutputStream = new FileOutputStream(photoFile);
            fileOutputStream.write(buffer);
            fileOutputStream.flush();
            fileOutputStream.close();

        } catch (Exception e) {
            Log.e(TAG, "Failed to copy image!", e);
            try {
                if (fileInputStream != null) fileInputStream.close();
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException closeError) {
            }
            // Removing the partial copy keeps a truncated file from being listed by getPhotos or
            // thumbnailed.
            photoFile.delete();
        }

        return photoFile.getAbsolutePath();
    }

    /**
     * Writes a square, EXIF-rotated JPEG thumbnail (quality 90) of the photo as a hidden file
     * beside it; a missing photo is skipped and write errors are only logged.
     */
    public static void saveThumbnail(String imagePath, int thumbnailWidth, int thumbnailHeight) {
        Log.d(TAG, "saveThumbnail");
        File photoFile = new File(imagePath);
        if (!photoFile.exists()) {
            Log.d(TAG , "File does not exist!");
            return;
        }

        int scale = 1;
        int originalWidth;
        int originalHeight;

        // First decode with inJustDecodeBounds=true to check dimensions only
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

        originalWidth = options.outWidth;
        originalHeight = options.outHeight;
        int bitmapWidth = originalWidth;
        int bitmapHeight = originalHeight;

        // The sample size is the shorter side divided by the thumbnail side, in integer
        // arithmetic. For a 3264x2448 photo and a 220-pixel thumbnail it is 2448/220 = 11, which
        // the decoder rounds down to a power of two, 8, giving about 408x306. A result of 0, for a
        // photo smaller than the thumbnail, decodes at full size.
        if(bitmapWidth > bitmapHeight) {
            scale = (bitmapHeight/thumbnailHeight);
        } else {
            scale = (bitmapWidth/thumbnailWidth);
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        bitmap = BitmapFactory.decodeFile(imagePath, options);

        originalWidth = bitmap.getWidth();
        originalHeight = bitmap.getHeight();
        Log.d(TAG, "originalWidth " + originalWidth);
        Log.d(TAG, "originalHeight " + originalHeight);

        Matrix matrix = getRotationMatrix(imagePath);

        Bitmap thumbnailBitmap = null;



        // Center-crops to a square on the shorter side before scaling: for 408x306 the x offset is
        // (408-306)/2 = 51 and a 306x306 square is taken. The EXIF matrix is applied last, to the
        // already scaled square.
        if (originalWidth > originalHeight) {
            Log.d(TAG, "Portrait");
            int xOffset = (originalWidth - originalHeight)/2;

            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, xOffset, 0, originalHeight, originalHeight);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap,  thumbnailWidth, thumbnailHeight, true);
            thumbnailBitmap = Bitmap.createBitmap(scaledBitmap , 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

            scaledBitmap.recycle();
            croppedBitmap.recycle();
        } else {
            Log.d(TAG, "Landscape");
            int yOffset = (originalHeight - originalWidth)/2;
            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, yOffset, originalWidth, originalWidth);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap,  thumbnailWidth, thumbnailHeight, true);
            thumbnailBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, thumbnailWidth, thumbnailHeight, matrix, true);
            croppedBitmap.recycle();
            scaledBitmap.recycle();
        }

        String imageName = null;
        try {
            // Splits the path into the directory and the file name matched by the pattern, so the
            // thumbnail is written as <dir>/.<name>, the same name getThumbnailPath produces and
            // getThumbnails lists.
            Pattern p = Pattern.compile("joBerg2c_2016_(.*?).jpg");
            Matcher m = p.matcher(imagePath); // get a matcher object
            if (m.find()) {
                imageName = m.group();
            }
            String path = imagePath.replaceFirst("joBerg2c_2016_(.*?).jpg", "");
            Log.d(TAG, "imageName " + imageName);
            Log.d(TAG, "path " + path);

            File thumbnailFile = new File(path + "." + imageName);

            FileOutputStream fileOutputStream = new FileOutputStream(thumbnailFile);
            try {
                thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to write thumbnail!", e);
        }

    }

    /**
     * Reads the day number from the parent folder's name by skipping the separator and the next
     * three characters, then trimming: for .../Day 3/photo.jpg the remaining text is ' 3', giving
     * 3. A non-numeric remainder throws NumberFormatException.
     */
    public static int getDayFromPhotoPath(String imagePath) {
        int lastIndexOfSlash = imagePath.lastIndexOf(File.separator);
        int nextLastIndexOfSlash = imagePath.lastIndexOf(File.separator, lastIndexOfSlash - 1);
        String day = imagePath.substring(nextLastIndexOfSlash + 4, lastIndexOfSlash);
        day = day.trim();
        return Integer.valueOf(day);
    }

    /**
     * Returns the absolute paths, in listFiles order, of every entry in the photo directory whose
     * name does not start with a period, that is, the photos without their hidden thumbnails; an
     * absent directory gives an empty list.
     */
    public static List<String> getPhotos(int day) {
        File sdCardDirectory = Environment.getExternalStorageDirectory();

        File photoDirectory = new File(sdCardDirectory.getAbsolutePath() + File.separator +
                "DCIM" + File.separator + "Camera" + File.separator + PHOTOS_PARENT_DIRECTORY );


        List<String> photoList = new ArrayList<>();
        if(photoDirectory.exists()) {

            File[] photoArray = photoDirectory.listFiles();
            for (File photo : photoArray) {
                if(!photo.getName().startsWith(".")) {
                    photoList.add(photo.getAbsolutePath());
                }
            }
        }

        return photoList;
    }

    public static List<String> getThumbnails(Context context, int day) {
        File sdCardDirectory = Environment.getExternalStorageDirectory();

        File photoDirectory = new File(sdCardDirectory.getAbsolutePath() + File.separator +
                "DCIM" + File.separator + "Camera" + File.separator + PHOTOS_PARENT_DIRECTORY );


        List<String> thumbnailList = new ArrayList<>();
        if(photoDirectory.exists()) {
            checkThumbnails(context, day);

            File[] photoArray = photoDirectory.listFiles();
            for (File photo : photoArray) {
                // Only dotted names count as thumbnails, and checkPhotoExists deletes any
                // thumbnail whose photo is gone, so orphans are dropped from both the list and the
                // disk.
                if(photo.getName().startsWith(".") && checkPhotoExists(photo.getAbsolutePath())) {
                    thumbnailList.add(photo.getAbsolutePath());
                }
            }

            // Newest first
            Collections.sort(thumbnailList, new Comparator<String>() {
                public int compare(String f1, String f2) {
                    File file1 = new File(f1);
                    File file2 = new File(f2);

                    return Long.compare(file2.lastModified(), file1.lastModified());
                }
            });
        }

        return thumbnailList;
    }

    /**
     * Decodes the full image, turns a wider-than-tall bitmap 90 degrees, then passes it to
     * ImageUtil.resizeBitmap with the requested size; EXIF orientation is not consulted.
     */
    public static Bitmap getRotatedThumbnail(String imagePath, int imageWidth, int imageHeight) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

        Bitmap rotatedAndResizedBitmap = null;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            rotatedAndResizedBitmap = ImageUtil.resizeBitmap(rotatedBitmap,imageWidth, imageHeight);
        } else {
            rotatedAndResizedBitmap = ImageUtil.resizeBitmap(bitmap,imageWidth, imageHeight);
        }

        return rotatedAndResizedBitmap;
    }

    public static Bitmap getScaledRotatedBitmap( String path, int targetWidth, int targetHeight ) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile( path, options );

        // Treat the picture as portrait: width is the smaller side
        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;
        if ( options.outWidth > options.outHeight ) {
            actualWidth = options.outHeight;
            actualHeight = options.outWidth;
        }

        // The sample size comes from the side that limits the fit. Example: a 4000x3000 photo,
        // treated as 3000 wide by 4000 high, with a 600x800 target has equal aspects of 0.75, so
        // scale is 3000/600 = 5; the decoder rounds 5 down to 4 and returns 1000x750 before the
        // EXIF rotation.
        final float srcAspect = (float) actualWidth / (float) actualHeight;
        final float dstAspect = (float) targetWidth / (float) targetHeight;

        float widthFinalSize = actualWidth;
        float heightFinalSize = actualHeight;
        float scale = 1;
        if (srcAspect > dstAspect) {
            scale = (float) actualHeight / (float) targetHeight;
            widthFinalSize = Math.round(actualWidth / scale);
        } else {
            scale = (float) actualWidth / (float) targetWidth;
            heightFinalSize = Math.round(actualHeight / scale);
        }

        // A target larger than the photo gives a scale below 1, which is raised to 1 so the photo
        // decodes at full size.
        if (scale < 1) scale = 1;

        options.inJustDecodeBounds = false;
        options.inSampleSize = (int) scale;

        Bitmap scaledBitmap = BitmapFactory.decodeFile( path, options );


        Matrix matrix = getRotationMatrix(path);

        return Bitmap.createBitmap(scaledBitmap , 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
    }

    /**
     * Returns the photo with its longer side fitted to targetSize, keeping the aspect ratio and
     * applying the EXIF rotation; a photo that already fits on both sides is returned as decoded,
     * without rotation.
     */
    public static Bitmap getScaledBitmap( String path, int targetSize ) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile( path, options );

        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;
        float scale;
        Bitmap scaledBitmap = null;

        if (actualWidth > targetSize || actualHeight > targetSize) {
            boolean  isLandscape = false;
            if (actualWidth > actualHeight) {
                scale = (float) actualWidth / (float) targetSize;
                isLandscape = true;
            } else {
                scale = (float) actualHeight / (float) targetSize;
            }


            options.inJustDecodeBounds = false;
            // Sampling only shrinks the decode roughly, and createScaledBitmap below sets the
            // exact size. Example: 4000x3000 with targetSize 1000 samples by 4 to 1000x750, then
            // scales to 1000 by 1000*750/1000 = 750. After this decode, outWidth and outHeight
            // hold the sampled size.
            options.inSampleSize = (int) scale;
            Bitmap temp = BitmapFactory.decodeFile( path, options );

            int tempWidth =  options.outWidth;
            int tempHeight =  options.outHeight;

            if (isLandscape) {
                scaledBitmap = Bitmap.createScaledBitmap(temp, targetSize, targetSize * tempHeight / tempWidth, true);
            } else {
                scaledBitmap = Bitmap.createScaledBitmap(temp, targetSize * tempWidth / tempHeight, targetSize, true);
            }

            Matrix matrix = getRotationMatrix(path);

            return Bitmap.createBitmap(scaledBitmap , 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } else {
            return  BitmapFactory.decodeFile(path);
        }
    }

    /**
     * Decodes the full image and turns a wider-than-tall bitmap 90 degrees, recycling the original
     * once the rotated copy exists; an upright bitmap is returned unchanged.
     */
    public static Bitmap getRotatedBitmap(String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        Log.d(TAG, "original.getWidth() " + bitmap.getWidth());
        Log.d(TAG, "original.getHeight() " + bitmap.getHeight());

        Bitmap rotatedBitmap = null;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            rotatedBitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
        } else {

            rotatedBitmap = bitmap;
        }

        return rotatedBitmap;
    }

    /**
     * Maps a thumbnail path back to its photo by dropping the first period in the whole path:
     * /dir/.joBerg2c_2016_1.jpg becomes /dir/joBerg2c_2016_1.jpg. This relies on no period
     * appearing before the thumbnail's leading one.
     */
    public static String getPhotoPath(String thumbnailPath) {
        String extension;
        String photoPath;

        int firstPeriodIndex = thumbnailPath.indexOf(".");

        extension = thumbnailPath.substring(firstPeriodIndex);
        String temp = thumbnailPath.substring(firstPeriodIndex + 1);
        photoPath = thumbnailPath.replaceFirst(extension, temp);

        return photoPath;
    }

    /**
     * Inverse of getPhotoPath: prefixes the last path segment with a period, so
     * /dir/joBerg2c_2016_1.jpg becomes /dir/.joBerg2c_2016_1.jpg, the name saveThumbnail writes.
     */
    public static String getThumbnailPath(String photoPath) {
        String fileDivider = File.separator;
        String[] path = photoPath.split(fileDivider);
        String photoName = path[path.length-1];

        String thumbnailName = "." + photoName;
        return photoPath.replaceFirst(photoName, thumbnailName);
    }

    /**
     * Ensures each listed photo has a thumbnail by generating missing ones synchronously, so one
     * call may decode and write many images.
     */
    private static void checkThumbnails(Context context, int day) {
        List<String> photos = getPhotos(day);

        for(String photo : photos) {
            checkThumbnailExists(context, photo);
        }
    }

    /**
     * Returns false when the thumbnail was missing and has just been generated, and true when it
     * already existed.
     */
    private static boolean checkThumbnailExists(Context context, String photoPath) {
        boolean exists = true;
        String thumbnailPath = getThumbnailPath(photoPath);
        File thumbnailFile = new File(thumbnailPath);

        if(!thumbnailFile.exists()) {
            // create thumbnail
            exists = false;
            // Thumbnails are square, 110 dp on a side, converted to pixels for the context's
            // display.
            int imageResolution = ImageUtil.convertDpToPixel(110, context);

            saveThumbnail(photoPath, imageResolution, imageResolution);
        }

        return exists;
    }

    /**
     * Returns false, after deleting the thumbnail, when its photo no longer exists.
     */
    private static boolean checkPhotoExists(String thumbnailPath) {
        boolean exists = true;
        String photoPath = getPhotoPath(thumbnailPath);
        File photoFile = new File(photoPath);

        if(!photoFile.exists()) {
            //delete thumbnail
            File thumbnail = new File(thumbnailPath);
            thumbnail.delete();
            exists = false;
        }

        return exists;
    }
    /**
     * Turns the EXIF orientation into the clockwise rotation that shows the image upright: 90, 180
     * or 270 degrees, with no rotation for undefined, normal, mirrored or unreadable (-1) values.
     */
    public static Matrix getRotationMatrix(String imagePath) {
        int orientation = getOrientation(imagePath);
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
                Log.d(TAG, "getRotationMatrix: Landscape");
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                Log.d(TAG, "getRotationMatrix: Upside-down landscape");

                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                Log.d(TAG, "getRotationMatrix: Portrait");
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                Log.d(TAG, "getRotationMatrix: Upside-down portrait");

                matrix.postRotate(270);
                break;
            default:
                break;
        }

        return matrix;
    }
    /**
     * A separate mapping for previews: EXIF 180 rotates 270 degrees, undefined and 270 rotate 180,
     * and every other value, including 90 and -1, leaves the identity matrix.
     */
    public static Matrix getRotationMatrixPreview(String imagePath) {
        int orientation = getOrientation(imagePath);
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(180);
                break;
            default:
                break;
        }

        return matrix;
    }

    /**
     * Returns the EXIF orientation tag, or -1 when the tag is absent or the file's EXIF data
     * cannot be read.
     */
    public static int getOrientation(String imagePath) {
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(imagePath);
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to get exif data!" + ioe);
        }

        return (exifInterface != null) ? exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1) : -1;
    }

    /**
     * Formats the given epoch milliseconds, or now when null, as yyyy-MM-ddTHH:mm:ss±HH:MM in the
     * default time zone.
     */
    public static String getTimestamp(Long timeDateMilli) {
        DateFormat dateFormat = new SimpleDateFormat(ISO_FORMAT, Locale.ENGLISH);
        Date date;
        if(timeDateMilli == null) {
            date = new Date();
        } else {
            date = new Date(timeDateMilli);
        }

        String timeStamp = dateFormat.format(date);

        // Insert a colon into the timezone offset
        int timezoneIndex = timeStamp.length() - TIMEZONE_LENGTH - 1;
        String timezone = timeStamp.substring(timezoneIndex);
        String timezone0 = timezone.substring(0,4);
        String timezone1 = timezone.substring(4);
        timezone = timezone0 + ":" +timezone1;

        timeStamp = timeStamp.substring(0, timezoneIndex) + timezone;
        timeStamp = timeStamp.replace("::", ":");
        return(timeStamp);
    }

    /**
     * Formats a latitude as degrees, minutes and seconds south and a longitude as east, truncating
     * each part. The latitude is negated, so a southern value prints unsigned: -26.2041 gives
     * 26°12'14" and 28.0473 gives 28°2'50".
     */
    public static String getLocationDegrees(double lat, double lng) {
        String result;

        double temp = lat;
        temp = temp * -1;
        int degrees = (int) temp;
        double decimal = temp - degrees;
        int minutes = (int) (60.0 * decimal);
        int seconds = (int) (3600.0 * decimal - minutes * 60);

        String latResult = degrees + "°" + minutes + "'" + seconds + "\"";


        temp = lng;
        degrees = (int) temp;
        decimal = temp - degrees;
        minutes = (int) (60.0 * decimal);
        seconds = (int) (3600.0 * decimal - minutes * 60);
        String lngResult = degrees + "°" + minutes + "'" + seconds + "\"";

        result = latResult + " S | " + lngResult + " E";

        return result;
    }
}
