package com.le.video.camcorder;

/**
 * Effects the renderer can apply; FilterNames gives each its GL effect name. setFilterModel picks
 * one by its position here, so FILTER_NORMAL stays first.
 */
public enum FilterType {
  FILTER_NORMAL,
  FITLER_BEAUTY,
  FITLER_BEAUTY_1,
  FITLER_BLACK_WHITE_1,
  FITLER_CLASSIC_LOMO,
  FITLER_COOL,
  FITLER_DEFAULT_COLOR,
  FITLER_EIGHTIES,
  FITLER_FILM,
  FITLER_FLEET_TIME,
  FITLER_FRESH_1,
  FITLER_HOPE_FOR_FLOWERS,
  FITLER_JAPAN,
  FITLER_PORTRAIT_1,
  FILTER_JAPAN_1,
  FILTER_LIGHT,
  FILTER_LIGHT_1,
  FILTER_LOMO,
  FILTER_NATURE,
  FILTER_SOFT_LIGHT,
  FILTER_SWEET,
  FILTER_SWEET_1,
  FILTER_VALENCIA,
  FILTER_WHITEN
}
