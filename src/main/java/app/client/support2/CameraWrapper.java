/*
 * Pads strings with a "#$#" marker followed by '#' characters so they reach a fixed length, either
 * on copies of camera entries or in place on a caller's StringBuilder. A single shared instance is
 * created on the first getInstance call, and each padding method is synchronized on that instance.
 * wrapSessionId builds its padding into the paddingBuffer field on each padded call before
 * appending it. wrapString applies the same scheme to a caller-chosen size.
 */
package app.client.support2;

import android.hardware.Camera;
import android.text.TextUtils;

import com.taldalio.util.Log;

import camera.CameraInfoHolder;
import camera.CameraManager;

public final class CameraWrapper {

    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    public static CameraWrapper instance;
    public StringBuilder paddingBuffer;

    public CameraWrapper() {
        paddingBuffer = new StringBuilder("");
    }

    /**
     * Returns the shared instance, creating it when the field is still null.
     */
    public static CameraWrapper getInstance() {
        if (instance == null) {
            instance = new CameraWrapper();
        }
        return instance;
    }

    /**
     * Target length for session ids: a 96-character id is left as is, and a 93-character id gets
     * only the three-character marker.
     */
    private static final int MAX_WS_SESSION_ID_LENGTH = 96;

    /**
     * The input array is not modified, and only its first three entries are used. Example: the
     * name "back" (4 chars) becomes "back#$#" plus 3493 '#', 3500 chars in all; a null or empty
     * name becomes "#$#" plus 3497 '#', also 3500. A name longer than 3497 chars gets the marker
     * but no fill.
     */
    public synchronized CameraInfoHolder[] wrapCameraInfo( CameraManager cameraManager,
                                                           CameraInfoHolder[] cameraInfoHolderArray) {
        // Always returns three entries. Each name is followed by the "#$#" marker
        // and padded with '#'; entries beyond the input get facing and
        // orientation -1000.

        if ( cameraManager == null ) {
            Log.e( "nubo.GWParamsWrapper", "wrapCameraInfo. cameraManager is null" );
            // With a null manager the caller's array is returned unwrapped, not a three-entry
            // array.
            return cameraInfoHolderArray;
        }

        CameraInfoHolder[] cams = new CameraInfoHolder[ 3 ];
        for( int i = 0; i < 3; ++i) {
            cams[ i ] = new CameraInfoHolder();
        }

        int inputCams = 0;
        // With an empty input array inputCams stays 0, so all three entries become placeholders.
        if (cameraInfoHolderArray.length > 0) {
            inputCams = cameraInfoHolderArray.length;
        }
        for (int i = 0; i < 3; i++) {
            if (i < inputCams) {
                Camera.CameraInfo info = cams[i].info;
                info.facing = cameraInfoHolderArray[i].info.facing;
                info.orientation = cameraInfoHolderArray[i].info.orientation;
                StringBuilder sbName = new StringBuilder();
                int stringSize = 0;
                if ((cameraInfoHolderArray[i].name != null) && (cameraInfoHolderArray[i].name.length() > 0)) {
                    stringSize = cameraInfoHolderArray[i].name.length();
                    sbName.append( cameraInfoHolderArray[i].name );
                }
                sbName.append( "#$#" );
                // stringSize is 0 for a null or empty name, so the fill count is 3497 -
                // stringSize, which keeps the name plus marker and fill at 3500 chars.
                for ( int j = 0; j < ( 3497 - stringSize); j++ ){
                    sbName.append( "#");
                }
                cams[ i ].name = sbName.toString();

            } else {
                // A placeholder has no name of its own, so its name is the marker plus 3497 '#',
                // the same 3500-char length as a real entry.
                cams[i].info.facing = -1000;
                cams[i].info.orientation = -1000;
                StringBuilder sb = new StringBuilder( "#$#" );
                for( int k = 0; k < 3497; k++ ) {
                    sb.append( "#");
                }
                cams[i].name = sb.toString();
            }
        }
        return cams;
    }

    /**
     * Appends the padding to sbData in place. Example: a 40-char id gets "#$#" plus 53 '#', giving
     * 96. Ids of 94, 95 or more than 96 chars are logged and left unchanged.
     */
    public synchronized void wrapSessionId( StringBuilder sbData ){
        String resourceData = sbData.toString();

        if ( TextUtils.isEmpty(resourceData) ) {
            Log.e( "nubo.GWParamsWrapper", "wrapWSSessionId. Illegal session id: " + resourceData );
            return;
        }

        if ( resourceData.length() == MAX_WS_SESSION_ID_LENGTH ) {
            // no wrapping needed
            return;
        }

        // There are less then 93 chars in current sessionId:
        // adding the nubo string and filling the rest of the 96 bytes
        // with the Nubo padding strings
        if ( resourceData.length() + 3 > MAX_WS_SESSION_ID_LENGTH ) {
            // Reached for 94 or 95 chars, where the marker alone would overshoot 96, and for
            // anything longer than 96.
            Log.e( "nubo.GWParamsWrapper", "wrapWSSessionId. Illegal session id: " + resourceData);
            return;
        }

        if ( resourceData.equals("") ) {
            // wrap it nonetheless
            sbData.append( paddingBuffer.toString() );
            return;
        }

        // Rebuilt from empty on each call, so padding from an earlier id is not carried into this
        // one.
        paddingBuffer = new StringBuilder("");
        paddingBuffer.append( "#$#" );
        for ( int i = 0; i < MAX_WS_SESSION_ID_LENGTH - 3 - resourceData.length(); i++) {
            paddingBuffer.append("#");
        }

        sbData.append( paddingBuffer.toString() );
    }

    /**
     * Pads sbData in place to exactly size chars. Example: "abc" with size 10 becomes "abc#$#####"
     * (3 + 3 + 4). Data of length size-2, size-1 or longer than size is logged and left unchanged.
     */
    public synchronized void wrapString( StringBuilder sbData, int size ) {
        if ( size <= 0 ) {
            Log.e( "nubo.GWParamsWrapper", "wrapString. Illegal input. sbData: " + sbData + ", size: " + size );
            return;
        }
        String stringData = sbData.toString();
        if (stringData == null) {
            Log.e("nubo.GWParamsWrapper", "wrapString. data is null");
            return;
        }

        if ( stringData.length() == size ) {
            // no wrapping needed
            return;
        }

        // There are less then (size - 3) chars in current stringData
        // so as it is less then the maxSize, keep on adding the chars
        // until we reach the size value
        if ( stringData.length() + 3 > size ) {
            Log.e( "nubo.GWParamsWrapper", "wrapWSSessionId. Illegal data: " + stringData + ", size: " + size );
            return;
        }

        StringBuilder wrapBuffer = new StringBuilder("#$#");
        // The fill count is size minus the data length minus the marker. The check above keeps
        // this count at zero or more.
        for ( int i = 0; i < size - stringData.length() - 3; i++) {
            wrapBuffer.append("#");
        }

        sbData.append( wrapBuffer.toString() );
    }
}
