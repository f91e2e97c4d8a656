package jp.co.syrator.carewing2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.syrator.carewing3";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 18004164;
  public static final String VERSION_NAME = "4.1.64";
  // For Product
  public static final String SERVER = "";
  public static final boolean TEST_DESIGN = false;
  public static final boolean LITE = false;
}
