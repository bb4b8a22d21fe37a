package app.citycode;

/**
 * Order does not matter; the values are bound as SUBGENREID in (...) arguments.
 */
public abstract class GenreIds {
    // SUBGENREID values searched for landmark category "9"
  static final String[] GENRE_IDS = new String[] {
      "62",
      "63",
      "64",
      "65",
      "70",
      "71",
      "72",
      "74",
      "75",
      "2100",
      "2101"
  };
}
