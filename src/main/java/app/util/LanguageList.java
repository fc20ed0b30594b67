/*
 * Holds an ordered table of language names and codes. getLanguageNames returns a new list of names
 * in table order. findLanguage tries an exact code match before a substring match, so table order
 * decides which entry the fallback returns.
 */
package app.util;

import java.util.LinkedList;
import java.util.List;

/**
 * 读取语言列表<br>
 * 语言名字/语言代码
 *
 */
public class LanguageList {
  static private List<Language> LANGUAGES = new LinkedList<Language>();

  static {
    LANGUAGES.add(new Language("Arabic", "ar"));
    LANGUAGES.add(new Language("Chinese", "zh"));
    LANGUAGES.add(new Language("Danish", "da"));
    LANGUAGES.add(new Language("English", "en"));
    LANGUAGES.add(new Language("Filipino", "en-PH"));
    LANGUAGES.add(new Language("Finnish", "fi"));
    LANGUAGES.add(new Language("French", "fr"));
    LANGUAGES.add(new Language("German", "de"));
    LANGUAGES.add(new Language("Greek", "el"));
    LANGUAGES.add(new Language("Hindi", "hi"));
    LANGUAGES.add(new Language("Indonesian", "id"));
    LANGUAGES.add(new Language("Irish", "ga"));
    LANGUAGES.add(new Language("Italian", "it"));
    LANGUAGES.add(new Language("Japanese", "ja"));
    LANGUAGES.add(new Language("Korean", "ko"));
    LANGUAGES.add(new Language("Latin", "la"));
    LANGUAGES.add(new Language("Malay", "ms"));
    LANGUAGES.add(new Language("Norwegian", "nb"));
    LANGUAGES.add(new Language("Polish", "pl"));
    LANGUAGES.add(new Language("Portuguese", "pt"));
    LANGUAGES.add(new Language("Romanian", "ro"));
    LANGUAGES.add(new Language("Russian", "ru"));
    LANGUAGES.add(new Language("Serbian", "sr"));
    LANGUAGES.add(new Language("Slovak", "sk"));
    LANGUAGES.add(new Language("Spanish", "es"));
    LANGUAGES.add(new Language("Swedish", "sv"));
    LANGUAGES.add(new Language("Thai", "th"));
    LANGUAGES.add(new Language("Turkish", "tr"));
    LANGUAGES.add(new Language("Ukrainian", "uk"));
    LANGUAGES.add(new Language("Vietnamese", "vi"));
  }

  public static class Language {
    public String code;
    public String name;

    public Language(String name, String code) {
      this.name = name;
      this.code = code;
    }
  }

  public static List<String> getLanguageNames() {
    List<String> names = new LinkedList<String>();
    LANGUAGES.forEach(language -> addLanguageName(names, language));
    return names;
  }

  private static void addLanguageName(List<String> names, Language language) {
    names.add(language.name);
  }

  /**
   * 查找对应语言代码的语言信息
   */
  public static Language findLanguage(String language) {
    // Exact match comes first, so en-PH returns Filipino even though it also contains en.
    for (Language entry : LANGUAGES) {
      if (entry.code.equals(language)) {
        return entry;
      }
    }
    // In the fallback, zh-CN matches Chinese and en-US matches English. A null argument passes the
    // first loop but throws NullPointerException here.
    for (Language entry : LANGUAGES) {
      if (language.contains(entry.code)) {
        return entry;
      }
    }
    return null;
  }
}
