/*
 * Maps each filter type to the effect name string that CameraRenderer hands to its filter bridge.
 * CameraRenderer also compares the result with the normal filter's name, using equals, to decide
 * whether a frame takes the filter path or the direct path.
 */
package com.le.video.camcorder;

public final class FilterNames {

  /**
   * The body is empty, so the call only takes and releases the class lock. onSurfaceCreated calls
   * it before building its programs, so it returns only when no other thread holds that lock.
   */
  public static synchronized void ensureLoaded() {
    synchronized (FilterNames.class) {
    }
  }

  /**
   * A type with no case here returns null, and a null type throws NullPointerException at the
   * switch. A null name would then fail the equals check in CameraRenderer's draw path.
   */
  public static String getFilterName(FilterType type) {
    String name = null;
    switch (type) {
      case FITLER_BEAUTY:
        name = "GLBeautyEffect";
        break;
      case FITLER_BEAUTY_1:
        name = "GLBeauty_1Effect";
        break;
      case FITLER_BLACK_WHITE_1:
        name = "GLBLackWhite_1Effect";
        break;
      case FITLER_CLASSIC_LOMO:
        name = "GLClassicLomoEffect";
        break;
      case FITLER_COOL:
        name = "GLCoolEffect";
        break;
      case FITLER_DEFAULT_COLOR:
        name = "GLDefaultColorEffect";
        break;
      case FITLER_EIGHTIES:
        name = "GL80sEffect";
        break;
      case FITLER_FILM:
        name = "GLFilmEffect";
        break;
      case FITLER_FLEET_TIME:
        name = "GLFleetTimeEffect";
        break;
      case FITLER_FRESH_1:
        name = "GLFresh_1Effect";
        break;
      case FITLER_HOPE_FOR_FLOWERS:
        name = "GLHopeForFlowersEffect";
        break;
      case FITLER_JAPAN:
        name = "GLJapanEffect";
        break;
      case FITLER_PORTRAIT_1:
        name = "GLPortrait_1Effect";
        break;
      case FILTER_JAPAN_1:
        name = "GLJapan_1Effect";
        break;
      case FILTER_LIGHT:
        name = "GLLightEffect";
        break;
      case FILTER_LIGHT_1:
        name = "GLLight_1Effect";
        break;
      case FILTER_LOMO:
        name = "GLLomoEffect";
        break;
      case FILTER_NATURE:
        name = "GLNatureEffect";
        break;
      case FILTER_NORMAL:
        name = "GLNormalEffect";
        break;
      case FILTER_SOFT_LIGHT:
        name = "GLSoftLightEffect";
        break;
      case FILTER_SWEET:
        name = "GLSweetEffect";
        break;
      case FILTER_SWEET_1:
        name = "GLSweet_1Effect";
        break;
      case FILTER_VALENCIA:
        name = "GLValenciaEffect";
        break;
      case FILTER_WHITEN:
        name = "GLWhitenEffect";
        break;
    }
    return name;
  }
}
