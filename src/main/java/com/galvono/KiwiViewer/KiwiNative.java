/*
 * Declares the Java side of a JNI bridge: every method here is a static native entry point into
 * the KiwiNative library, and no state is kept on the Java side. Because each method is both
 * static and synchronized, all calls from every thread share one lock, the KiwiNative class
 * object. A long-running native call, such as a download or login, therefore blocks any other
 * call, including render, until it returns. In this document, SceneSettingsAdapter is the caller
 * of showModel, hideModel, setOrganTransparency and updateOrgansTransparency.
 */
package com.galvono.KiwiViewer;

public class KiwiNative
{

  // Used to load the 'KiwiNative' library on application startup.
  static {
    // Runs once, when the class is first initialized, so the library loads on the first use of any
    // member here. If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the
    // class fails to initialize, so every native method becomes unusable.
    System.loadLibrary("KiwiNative");
  }

  /**
   * The synchronized modifier on a static method locks the Class object, so this call waits for
   * any other KiwiNative call already running on another thread.
   */
  public static synchronized native void setDebugMode(boolean debugMode);

  public static synchronized native void setLogFilePath(String path);

  /**
   * The level is passed as a free-form String, so the Java compiler cannot check it against any
   * fixed set of values.
   */
  public static synchronized native void addLogMessage(String message,
                                                       String level);

  public static synchronized native void clearLogMessages(String level);

  /**
   *  Initialize the renderer
   * @param width  Width of the viewport
   * @param height Height of the viewport
   */
  public static synchronized native void init(int width, int height);

  /**
   * Renders data to the viewport
   */
  public static synchronized native boolean render();

  /**
   * Informs the renderer of changes to viewport size
   * @param width  New width of the viewport
   * @param height New height of the viewport
   */
  public static synchronized native void reshape(int width, int height);

  public static synchronized native void resetModels();

  public static synchronized native void resetCamera(boolean focus);

  public static synchronized native boolean loadDataset(String filename, int idx);

  public static synchronized native void clearExistingDataset();

  public static synchronized native boolean getDatasetIsLoaded();

  public static synchronized native String getLoadDatasetErrorTitle();

  public static synchronized native String getLoadDatasetErrorMessage();

  public static synchronized native int getFramesPerSecond();

  public static synchronized native int getNumberOfTriangles();

  public static synchronized native int getNumberOfLines();

  public static synchronized native int getNumberOfVertices();

  /**
   * The two touch points are passed flattened as four floats, in the order x1, y1, x2, y2.
   */
  public static synchronized native void handleTwoTouchPanGesture(float cx1, float cy1,
                                                                  float cx2, float cy2);

  public static synchronized native void handleTwoTouchRotationGesture(float rotation);

  public static synchronized native void handleTwoTouchPinchGesture(float pinch);

  /**
   * The first argument is a float even though the name suggests a count, so callers must widen any
   * integer they pass.
   */
  public static synchronized native void handleSingleTouchTap(float number_of_single_tap, float cx);

  public static synchronized native void handleSingleTouchDown(float cx, float cy);

  public static synchronized native void handleSingleTouchUp();

  public static synchronized native void stopInertialMotion();

  public static synchronized native void handleSingleTouchPanGesture(float cx1, float cy1);

  public static synchronized native void handleDoubleTap(float number_of_double_tap, float cx);

  public static synchronized native void handleLongPress(float number_of_long_press, float cx);

  public static synchronized native int loadScene(String file_path);

  public static synchronized native int getNumberOfBuiltinDatasets();

  public static synchronized native String getDatasetName(int buildinIdx);

  public static synchronized native String getDatasetFilename(int buildinIdx);

  public static synchronized native int getDefaultBuiltinDatasetIndex();

  public static synchronized native void initVPDownloader(String documentPath);

  public static synchronized native boolean listDownloads(String user_folder_id);

  public static synchronized native boolean listCommunities();

  public static synchronized native boolean listFoldersWithPossibleDownloads(String user_folder_id);

  public static synchronized native String[] getDownloadSizes();

  public static synchronized native String[] getFolderNames();

  public static synchronized native String[] getFolderIds();

  public static synchronized native String[] getOrgansList();

  public static synchronized native String[] getFoldersSize();

  public static synchronized native int getFolderSize();

  /**
   * SceneSettingsAdapter calls this with an organ name taken from its own list. It then
   * immediately calls updateOrgansTransparency with the whole array, so both per-organ and bulk
   * values reach the native side after one click.
   */
  public static synchronized native void setOrganTransparency(double transparency, String organ);

  /**
   * SceneSettingsAdapter passes its live organsTransparency array, indexed in the same order as
   * its organ list.
   */
  public static synchronized native void updateOrgansTransparency(double[] transparency);

  /**
   * The model is identified only by its name string. SceneSettingsAdapter calls this both when
   * visibility is toggled on and whenever transparency changes.
   */
  public static synchronized native void showModel(String model_name);

  public static synchronized native void hideModel(String model_name);

  public static synchronized native double[] getOrgansTransparency();

  public static synchronized native boolean renewToken();

  public static synchronized native void setTopCamera();

  public static synchronized native void setFrontCamera();

  public static synchronized native void setSideCamera();

  /**
   * Here model_status is a String[], while downloadAll takes model_status as an int[]. Callers
   * must build the matching array type for each method.
   */
  public static synchronized native boolean checkDownloadSuccessful(String[] item_checksums,
                                                                    String[] item_names,
                                                                    int[] item_bytes,
                                                                    String[] model_status,
                                                                    String download_dir);

  public static synchronized native void downloadAll(String[] item_checksums,
                                                     String[] item_names,
                                                     int[] item_bytes,
                                                     int[] model_status,
                                                     String download_dir);

  public static synchronized native void checkForAdditionalDatasets(String path);

  public static synchronized native void downloadUrlToFile(String url, String filepath);

  public static synchronized native int[] getDownloadStatus();

  /**
   * Takes one transparency value together with an int[] status array, unlike the per-organ setter,
   * which is keyed by name.
   */
  public static synchronized native void setSceneTransparency(double transparency, int[] status);

  public static synchronized native String[] getScreenshots();

  public static synchronized native String[] getItemNames();

  public static synchronized native int[] getItemBytes();

  public static synchronized native String[] getItemChecksums();

  public static synchronized native void setApikey(String apikey);

  public static synchronized native String getApikey();

  public static synchronized native int[] getModelStatus();

  public static synchronized native String[] getDescriptionBitstreams();

  public static synchronized native String[] getDescriptionIds();

  public static synchronized native int[] getDescriptionSizes();

  public static synchronized native String getDescriptionChecksum(String bitstreamId);

  public static synchronized native String itemDownloadUrlFromChecksum(String checksum);

  public static synchronized native String itemDownloadUrlFromBitstream(String bitstream);

  public static synchronized native boolean downloadAndOpenFile(String url, String md5Checksum);

  public static synchronized native void setHost(String url);

  public static synchronized native void setEmail(String email);

  /**
   * Credentials cross into native code as plain Java Strings, and the boolean result is the only
   * outcome visible on the Java side.
   */
  public static synchronized native boolean login(String email, String password);

  public static synchronized native void userLogout();

  public static synchronized native void initMidasClient(String midasUrl);

  public static synchronized native boolean doPVWeb(String url, String filename);

  public static synchronized native boolean doPointCloudStreaming(String fileName, int throttle);

  public static synchronized native boolean doPVRemote(String url, int port);
}
