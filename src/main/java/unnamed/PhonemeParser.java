/*
 * Reads the phoneme XML into three flat lists by walking pull-parser events. Nesting is taken from
 * document order: each phoneme belongs to the most recent pgroup, each sample to the most recent
 * phoneme, and the root phonemes tag is skipped. parse wraps any parsing failure in a
 * RuntimeException and hands the lists to a new HelpSource.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class PhonemeParser {
  private final List<HelpContent.PhonemeGroup> groups;
  private final List<HelpContent.HelpGroup> phonemes;
  private final List<HelpContent.HelpChild> samples;

  public PhonemeParser() {
    groups = new ArrayList<HelpContent.PhonemeGroup>();
    phonemes = new ArrayList<HelpContent.HelpGroup>();
    samples = new ArrayList<HelpContent.HelpChild>();
  }

  private static int parseId(String value) {
    int ret;
    try {
      // Ids are decimal where possible; anything else goes to ResourcePack.parseAlphaIndex with 3.
      ret = Integer.valueOf(value);
    } catch (NumberFormatException e) {
      ret = ResourcePack.parseAlphaIndex(value, 3);
    }
    return ret;
  }

  private void parseEvents(XmlPullParser parser) throws XmlPullParserException, IOException {
    int eventType = parser.getEventType();
    while (eventType != XmlPullParser.END_DOCUMENT) {
      switch (eventType) {
        case XmlPullParser.START_TAG:
          String name = parser.getName();
          if (!name.equalsIgnoreCase("phonemes")) {
            // Tags other than pgroup, phoneme and sample have their attributes read but add
            // nothing.
            int id = parseId(parser.getAttributeValue(null, "id"));
            String value = parser.getAttributeValue(null, "value");
            if (name.equalsIgnoreCase("pgroup")) {
              HelpContent.PhonemeGroup group = new HelpContent.PhonemeGroup(id, value);
              groups.add(group);
            } else if (name.equalsIgnoreCase("phoneme")) {
              // A phoneme before any pgroup, or a sample before any phoneme, throws
              // IndexOutOfBoundsException, which parse reports as malformed XML.
              int groupId = groups.get(groups.size() - 1).id;
              HelpContent.HelpGroup group = new HelpContent.HelpGroup(id, groupId, value);
              phonemes.add(group);
            } else if (name.equalsIgnoreCase("sample")) {
              int phonemeId = phonemes.get(phonemes.size() - 1).id;
              HelpContent.HelpChild sample = new HelpContent.HelpChild(id, phonemeId, value);
              samples.add(sample);
            }
          }
          break;
      }
      eventType = parser.next();
    }
  }

  public final HelpContent.HelpSource parse(InputStream input) {
    XmlPullParser parser = null;
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      parser = factory.newPullParser();
      parser.setInput(new InputStreamReader(input));
    } catch (XmlPullParserException e) {
    }
    try {
      parseEvents(parser);
    } catch (Exception e) {
      throw new RuntimeException("Malformed xml: " + e.getMessage());
    }
    // The lists are fields, so a second parse on the same instance appends to the first result.
    return new HelpContent.HelpSource(groups, phonemes, samples);
  }
}
