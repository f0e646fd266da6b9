/*
 * Shows a photo's metadata: its folder, file name, size, pixel dimensions and modification time,
 * plus camera settings, GPS position and capture time when the file is a JPEG with readable EXIF.
 * onCreateView inflates the layout and caches one TextView per field. showPhotoInfo is the entry
 * point: it resets every field to "-", then fills in whatever it can find, so a field with no data
 * keeps the dash. EXIF values arrive from ExifInfo as strings, and the show methods turn them into
 * readable text. Call showPhotoInfo only after onCreateView has run, because every display method
 * writes to the cached views.
 */
package com.calletor.photopoi.fragment;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calletor.photopoi.R;
import com.calletor.photopoi.exif.ExifHelper;
import com.calletor.photopoi.exif.ExifInfo;
import com.calletor.photopoi.geo.GeoPoint;
import com.calletor.photopoi.snapshot.ExifSnapshot;
import com.calletor.photopoi.util.NumberUtil;

import java.io.File;
import java.util.Date;

/**
 * A fragment with one cached TextView per metadata field; all of its display logic writes into
 * these views.
 */
public class PhotoInfoFragment extends Fragment {

    /**
     * Set in onActivityCreated and left null before that callback.
     */
    Activity activity;

    /**
     * Each view field stays null until onCreateView assigns it.
     */
    TextView folderNameView;
    TextView fileNameView;
    TextView fileSizeView;
    TextView imageWidthView;
    TextView imageHeightView;
    TextView fileModifiedTimeView;
    TextView captureTimeView;
    TextView latitudeView;
    TextView longitudeView;
    TextView altitudeView;
    TextView makeView;
    TextView modelView;
    TextView flashView;
    TextView focalLengthView;
    TextView apertureView;
    TextView exposureTimeView;
    TextView whiteBalanceView;
    TextView isoView;
    TextView orientationView;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, 
                             Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching the view to the fragment framework; the
        // inflated tree is both searched and returned.
        View v = inflater.
                inflate(R.layout.fragment_main_photo_info, container, false);

        // Each ID must exist in the inflated layout. findViewById returns null for a missing ID,
        // and the first setText on that field would then throw.
        makeView = (TextView)v.findViewById(R.id.tv_content2_info_Make);
        modelView = (TextView)v.findViewById(R.id.tv_content2_info_Model);
        flashView = (TextView)v.findViewById(R.id.tv_content2_info_Flash);
        focalLengthView = (TextView)v.findViewById(R.id.tv_content2_info_FocalLength);
        apertureView = (TextView)v.findViewById(R.id.tv_content2_info_Aperture);
        exposureTimeView = (TextView)v.findViewById(R.id.tv_content2_info_ExposureTime);
        whiteBalanceView = (TextView)v.findViewById(R.id.tv_content2_info_WhiteBalance);
        isoView = (TextView)v.findViewById(R.id.tv_content2_info_ISO);
        orientationView = (TextView)v.findViewById(R.id.tv_content2_info_Orientation);
        latitudeView = (TextView)v.findViewById(R.id.tv_content2_info_Latitude);
        longitudeView = (TextView)v.findViewById(R.id.tv_content2_info_Longitude);
        altitudeView = (TextView)v.findViewById(R.id.tv_content2_info_Altitude);
        folderNameView = (TextView)v.findViewById(R.id.tv_content2_info_FolderName);
        fileNameView = (TextView)v.findViewById(R.id.tv_content2_info_FileName);
        fileSizeView = (TextView)v.findViewById(R.id.tv_content2_info_FileSize);
        imageWidthView = (TextView)v.findViewById(R.id.tv_content2_info_ImageWidth);
        imageHeightView = (TextView)v.findViewById(R.id.tv_content2_info_ImageHeight);
        fileModifiedTimeView = (TextView)v.findViewById(R.id.tv_content2_info_FileModifiedTime);
        captureTimeView = (TextView)v.findViewById(R.id.tv_content2_info_ImageCaptureTime);

        return v;
    }  
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Captures the host activity once it is known to exist.
        activity = this.getActivity();
    }

    /**
     * Refreshes every field for the photo at path; a null path just resets all fields to "-".
     * EXIF-derived fields are filled only for a JPEG with an EXIF interface, while the path, size,
     * dimension and modification-time fields are filled for any file.
     */
    public void showPhotoInfo(String path) {

        if (path == null) {
            clearFields();
            return;
        }

        // clear all existing content
        clearFields();

        // file type check goes first
        boolean isJpegFile = isJpeg(path);

        // The helper is created even for non-JPEG files; a null EXIF interface is what marks the
        // file as having no readable EXIF.
        ExifHelper exifHelper = new ExifHelper(path);

        boolean noExifInterface = (exifHelper.getExifInterface() == null);

        // Check if there is EXIF tag info to retrieve and display
        if (isJpegFile && ! noExifInterface) {

            // retrieve key exif items
            ExifInfo info = exifHelper.getInfo();

            exifHelper.readAllTags();

            // show EXIF details
            showExifInfo(info);

            // show GPS details
            showGpsInfo(exifHelper, info);

            // show capture time
            showCaptureTime(info);
        }

        // Display file and folder path parts
        showPathParts(path);

        // Display file size and image dimensions
        File file = new File(path);
        // Runs whether or not EXIF was read, so size and pixel dimensions also appear for non-JPEG
        // images.
        showFileDetails(path, file);

        // Display file last modified time
        showModifiedTime(file);
    }

    /**
     * Resets every field to the "-" placeholder. The display methods only overwrite a field when
     * they have a value, so without this reset values from the previously shown photo would stay
     * visible.
     */
    void clearFields() {
        makeView.setText("-");
        modelView.setText("-");
        flashView.setText("-");
        focalLengthView.setText("-");
        apertureView.setText("-");
        exposureTimeView.setText("-");
        whiteBalanceView.setText("-");
        isoView.setText("-");
        orientationView.setText("-");
        latitudeView.setText("-");
        longitudeView.setText("-");
        altitudeView.setText("-");
        folderNameView.setText("-");
        fileNameView.setText("-");
        fileSizeView.setText("-");
        imageWidthView.setText("-");
        imageHeightView.setText("-");
        fileModifiedTimeView.setText("-");
        captureTimeView.setText("-");
    }

    /**
     * Decides by extension alone, ignoring case: "IMG_01.JPG" gives "JPG" and returns true. With
     * no dot, lastIndexOf gives -1, so the whole path is compared and "/sdcard/photo" returns
     * false.
     */
    boolean isJpeg(String path) {

        String fileExt = path.substring(path.lastIndexOf('.') + 1);

        if (fileExt.equalsIgnoreCase("jpg") || fileExt.equalsIgnoreCase("jpeg"))
            return true;

        return false;
    }

    /**
     * Call the method to display EXIF metadata
     * in the associated TextView objects.
     * @param info ExifInfo representing photo's EXIF metadata
     */
    void showExifInfo(ExifInfo info) {

        String make = info.getMake();
        if (make != null) {
            makeView.setText(make);
        }

        String model = info.getModel();
        if (model != null) {
            modelView.setText(model);
        }

        String strFlash = info.getFlash();
        if (strFlash != null) {

            // The flash tag is parsed as a decimal integer. Each resource name holds the same
            // value in hex (25 = 0x19 maps to FlashTag_0019), and a value not in this list leaves
            // the field at "-".
            int flash = Integer.valueOf(strFlash);
            if (flash == 0)
                flashView.setText(getString(R.string.FlashTag_0000));

            else if (flash == 1)
                flashView.setText(getString(R.string.FlashTag_0001));

            else if (flash == 5)
                flashView.setText(getString(R.string.FlashTag_0005));

            else if (flash == 7)
                flashView.setText(getString(R.string.FlashTag_0007));

            else if (flash == 9)
                flashView.setText(getString(R.string.FlashTag_0009));

            else if (flash == 13)
                flashView.setText(getString(R.string.FlashTag_000D));

            else if (flash == 15)
                flashView.setText(getString(R.string.FlashTag_000F));

            else if (flash == 16)
                flashView.setText(getString(R.string.FlashTag_0010));

            else if (flash == 24)
                flashView.setText(getString(R.string.FlashTag_0018));

            else if (flash == 25)
                flashView.setText(getString(R.string.FlashTag_0019));

            else if (flash == 29)
                flashView.setText(getString(R.string.FlashTag_001D));

            else if (flash == 31)
                flashView.setText(getString(R.string.FlashTag_001F));

            else if (flash == 32)
                flashView.setText(getString(R.string.FlashTag_0020));

            else if (flash == 65)
                flashView.setText(getString(R.string.FlashTag_0041));

            else if (flash == 69)
                flashView.setText(getString(R.string.FlashTag_0045));

            else if (flash == 71)
                flashView.setText(getString(R.string.FlashTag_0047));

            else if (flash == 73)
                flashView.setText(getString(R.string.FlashTag_0049));

            else if (flash == 77)
                flashView.setText(getString(R.string.FlashTag_004D));

            else if (flash == 79)
                flashView.setText(getString(R.string.FlashTag_004F));

            else if (flash == 89)
                flashView.setText(getString(R.string.FlashTag_0059));

            else if (flash == 93)
                flashView.setText(getString(R.string.FlashTag_005D));

            else if (flash == 95)
                flashView.setText(getString(R.string.FlashTag_005F));
        }

        // Focal length arrives as a rational "numerator/denominator": "35/10" splits into 35 and
        // 10, giving 3.5 and the text "3.5 mm". If either part is not a number, the
        // NumberFormatException is swallowed and the field keeps "-".
        String strFocalLength = info.getFocalLength();
        if (strFocalLength != null) {

            try {
                String[] numbers = strFocalLength.split("/", 2);
                Float val1 = Float.valueOf(numbers[0]);
                Float val2 = Float.valueOf(numbers[1]);
                Float focalLength = val1 / val2;

                focalLengthView.setText(Float.toString(focalLength) + " mm");

            }
            catch (NumberFormatException nfe) {}
        }

        String fNumber = info.getFNumber();
        if (fNumber != null) {
            apertureView.setText(fNumber);
        }

        // The raw value is shown first, then replaced with a version that adds a fraction when one
        // applies. Values above 1.0 s, zero, negative or unparseable keep just the raw text.
        String strExposureTime = info.getExposureTime();
        if (strExposureTime != null) {
            exposureTimeView.setText(strExposureTime + " sec");

            try {
                Float fExposureTime = Float.parseFloat(strExposureTime);

                // For times up to 1/100 s, the value is shown as 1/N: 0.004 gives 1/250.
                if (fExposureTime > 0 && fExposureTime <= 0.01) {

                    int exposureTime100 = Math.round(1 / fExposureTime);
                    exposureTimeView.setText(strExposureTime + "  or  1/" +
                            String.valueOf(exposureTime100) +
                            " sec");
                }

                else if (fExposureTime > 0.01 && fExposureTime <= 0.1) {

                    // Times from 0.01 s to 0.1 s use a numerator of 10: 0.05 gives 10/200.
                    int exposureTime10 = Math.round(10 / fExposureTime);
                    exposureTimeView.setText(strExposureTime + "  or  10/" +
                            String.valueOf(exposureTime10) +
                            " sec");
                }

                else if (fExposureTime > 0.1 && fExposureTime <= 1.0) {

                    // Times from 0.1 s to 1 s use a numerator of 100: 0.5 gives 100/200.
                    int exposureTime1 = Math.round(100 / fExposureTime);
                    exposureTimeView.setText(strExposureTime + "  or  100/" +
                            String.valueOf(exposureTime1) +
                            " sec");
                }
            }
            catch (NumberFormatException nfe) {}
        }

        String whiteBalance = info.getWhiteBalance();
        if (whiteBalance != null) {

            // White balance code 0 means auto and 1 means manual; any other integer is shown as
            // reserved.
            int mode = Integer.valueOf(whiteBalance);

            if (mode == 0)
                whiteBalanceView.setText(getString(R.string.AutoWhiteBalance));

            else if (mode == 1)
                whiteBalanceView.setText(getString(R.string.ManualWhiteBalance));

            else
                whiteBalanceView.setText(getString(R.string.Reserved));
        }

        String isoSpeedRatings = info.getIsoSpeedRatings();
        if (isoSpeedRatings != null) {
            isoView.setText(isoSpeedRatings);
        }

        String orientation = info.getOrientation();
        if (orientation != null) {

            // Orientation codes 1 to 8 each name which edges the stored rows and columns start
            // from, with the raw code added in parentheses, e.g. "Top, Left (1)". Any other code
            // leaves "-".
            int angle = Integer.valueOf(orientation);

            if (angle == 1) {
                orientationView.setText(getString(R.string.Top) + ", " +
                        getString(R.string.Left) + " (" + orientation + ")");
            }
            else if (angle == 2) {
                orientationView.setText(getString(R.string.Top) + ", " +
                        getString(R.string.Right) + " (" + orientation + ")");
            }
            else if (angle == 3) {
                orientationView.setText(getString(R.string.Bottom) + ", " +
                        getString(R.string.Right) + " (" + orientation + ")");
            }
            else if (angle == 4) {
                orientationView.setText(getString(R.string.Bottom) + ", " +
                        getString(R.string.Left) + " (" + orientation + ")");
            }
            else if (angle == 5) {
                orientationView.setText(getString(R.string.Left) + ", " +
                        getString(R.string.Top) + " (" + orientation + ")");
            }
            else if (angle == 6) {
                orientationView.setText(getString(R.string.Right) + ", " +
                        getString(R.string.Top) + " (" + orientation + ")");
            }
            else if (angle == 7) {
                orientationView.setText(getString(R.string.Right) + ", " +
                        getString(R.string.Bottom) + " (" + orientation + ")");
            }
            else if (angle == 8) {
                orientationView.setText(getString(R.string.Left) + ", " +
                        getString(R.string.Bottom) + " (" + orientation + ")");
            }
        }
    }

    /**
     * Display GPS info if available in the given ExifInfo object instance.
     * @param exifHelper ExifHelper providing the GPS snapshot
     * @param exifInfo ExifInfo object instance
     */
    void showGpsInfo(ExifHelper exifHelper, ExifInfo exifInfo) {

        // GPS fields are filled only when a latitude tag exists; otherwise latitude, longitude and
        // altitude keep "-".
        String gpsLatitude = exifInfo.getGpsLatitude();

        if (gpsLatitude != null) {

            // The snapshot must be built before it is read, since getSnapshot follows
            // buildSnapshot here.
            exifHelper.buildSnapshot();
            ExifSnapshot snap = exifHelper.getSnapshot();
            GeoPoint location = new GeoPoint(snap.latitude, snap.longitude);
            
            // Populate latitude
            String latStr = String.valueOf(NumberUtil.round(location.latitude, 6));
            // The coordinate is rounded to 6 decimals and parsed back, so the
            // degrees-minutes-seconds form comes from the same value as the decimal text.
            double latVal = Double.valueOf(latStr);
            boolean isSouth = false;

            // The sign selects the hemisphere letter; the rest of the math works on the absolute
            // value.
            if (latVal < 0.0) {
                isSouth = true;

                // make it positive for further computations below
                latVal = latVal * -1.0d;
            }

            // latitude degrees-minutes-seconds
            double frac = latVal - (int)latVal;
            // Minutes and seconds are truncated, not rounded. For 37.774929, the fraction 0.774929
            // times 60 is 46.4957, giving 46 minutes; 0.4957 times 60 is 29.74, giving 29 seconds.
            double dMin = frac * 60;
            int min = (int)dMin;
            double dSec = (dMin - min) * 60;
            int sec = (int)dSec;

            // Builds e.g. "37°46′29″ N" from the degree, prime and double-prime characters.
            String latDMS = (isSouth)?
                    String.format("%d\u00B0%d\u2032%d\u2033 S", (int)latVal, min, sec) :
                    String.format("%d\u00B0%d\u2032%d\u2033 N", (int)latVal, min, sec);

            latitudeView.setText(latStr + "   or\n" + latDMS);

            // Populate longitude
            String lonStr = String.valueOf(NumberUtil.round(location.longitude, 6));
            // Longitude uses the same steps. For -122.419416 it is west; 0.419416 times 60 is
            // 25.165, giving 25 minutes, and 0.165 times 60 is 9.9, giving 9 seconds, so the
            // result is "122°25′9″ W".
            double lonVal = Double.valueOf(lonStr);
            boolean isWest = false;

            if (lonVal < 0.0) {
                isWest = true;
                lonVal = lonVal * -1.0d;
            }

            // longitude degrees-minutes-seconds
            frac = lonVal - (int)lonVal;
            dMin = frac * 60;
            min = (int)dMin;
            dSec = (dMin - min) * 60;
            sec = (int)dSec;

            String lonDMS = (isWest)?
                    String.format("%d\u00B0%d\u2032%d\u2033 W", (int)lonVal, min, sec) :
                    String.format("%d\u00B0%d\u2032%d\u2033 E", (int)lonVal, min, sec);


            longitudeView.setText(lonStr + "   or\n" + lonDMS);

            // Populate altitude: the value in meters if the snapshot has one,
            // otherwise "-".
            if (snap.hasAltitude) {
                // The unit is appended with no space, e.g. "12.0m".
                altitudeView.setText(snap.altitude + "m");
            }
            else
                altitudeView.setText("-");
        }
    }

    void showPathParts(String path) {
        // Splits the path at its last '/': "/sdcard/DCIM/a.jpg" gives the folder "/sdcard/DCIM"
        // and the file name "a.jpg".
        int slashPos = path.lastIndexOf('/');
        folderNameView.setText(path.substring(0, slashPos));
        fileNameView.setText(path.substring(slashPos+1));
    }

    void showFileDetails(String path, File file) {

        // Display file size
        long nbytes = file.length();

        // Sizes above 1024 bytes are shown in whole KB, truncated by integer division, so 2500
        // bytes gives "2 KB". Exactly 1024 bytes is still shown as "1024 Bytes".
        if (nbytes > 1024) {
            fileSizeView.setText(String.format("%d KB", (nbytes/1024)));
        }
        else {
            fileSizeView.setText(String.format("%d Bytes", nbytes));
        }

        // Retrieve and display image dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile reads only the image header and allocates no
        // bitmap; it fills in outWidth and outHeight.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);
        // When the file cannot be decoded the dimensions are negative, so this check leaves the
        // field at "-".
        if (options.outWidth >= 0) {
            imageWidthView.setText(String.valueOf(options.outWidth)
                    + " " + getString(R.string.Pixels));
        }

        if (options.outHeight >= 0) {
            imageHeightView.setText(String.valueOf(options.outHeight)
                    + " " + getString(R.string.Pixels));
        }
    }

    void showModifiedTime(File file) {

        // File.lastModified returns 0 when the time cannot be read, which would show the epoch.
        // toLocaleString formats the time in the device's locale.
        Date dateModified = new Date(file.lastModified());
        fileModifiedTimeView.setText(dateModified.toLocaleString());
    }

    void showCaptureTime(ExifInfo exifInfo) {

        // The EXIF date string is shown exactly as stored, with no parsing or reformatting.
        String captureDate = exifInfo.getDateTime();

        if (captureDate != null) {
            captureTimeView.setText(captureDate);
        }
    }

}
