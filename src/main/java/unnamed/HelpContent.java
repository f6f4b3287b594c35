/*
 * Loads phoneme help data from the Phonemes.xml asset on a background task, indexes phonemes by
 * first character, and splits text into phonemes by greedy longest match. LoadTask parses the
 * asset with PhonemeParser and reports progress and the result to a PhonemeLoadListener, which
 * also supplies the Context. HelpSource builds its index in the constructor, so splitPhonemes can
 * use it straight away.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HelpContent {
  public static final class LoadTask extends BackgroundTask<Void, Integer, HelpSource> {
    private final PhonemeLoadListener listener;

    public LoadTask(PhonemeLoadListener listener) {
      this.listener = listener;
    }

    private HelpSource load() {
      InputStream input = null;
      try {
        // A missing or unreadable asset becomes an unchecked exception rather than a null stream.
        input = listener.getContext().getAssets().open("Phonemes.xml");
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      PhonemeParser parser = new PhonemeParser();
      // The listener sees 10 once the stream is open and 100 after parsing.
      this.publishProgress(10);
      HelpSource ret = parser.parse(input);
      if (input != null)
        try {
          input.close();
        } catch (IOException e) {
        }
      this.publishProgress(100);
      return ret;
    }

    @Override
    public final HelpSource doInBackground(Void... params) {
      return load();
    }

    @Override
    public final void onFailed(Exception exception) {
      super.onFailed(exception);
      if (this.listener != null)
        this.listener.onException(exception);
      else
        exception.printStackTrace();
    }

    @Override
    public final void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
      this.listener.onProgress(values[0]);
    }

    @Override
    public final void onResult(HelpSource result) {
      super.onResult(result);
      this.listener.onLoaded(result);
    }
  }

  public static final class HelpSource {
    public final List<HelpContent.PhonemeGroup> groups;
    public final List<HelpContent.HelpGroup> phonemes;
    public final List<HelpContent.HelpChild> samples;
    /**
     * Maps a first character to the phonemes starting with it, longest first.
     */
    public final Map<Character, List<HelpGroup>> phonemesByChar;

    public HelpSource(List<HelpContent.PhonemeGroup> groups, List<HelpContent.HelpGroup> phonemes, List<HelpContent.HelpChild> samples) {
      this.groups = groups;
      this.phonemes = phonemes;
      this.samples = samples;
      this.phonemesByChar = new HashMap<Character, List<HelpContent.HelpGroup>>(phonemes.size());
      buildIndex();
    }

    private void buildIndex() {
      for (HelpGroup phoneme : phonemes) {
        // Each bucket is kept longest symbol first: a phoneme goes before the first entry with a
        // shorter symbol, so adding t, th, then tch gives tch, th, t, and equal lengths stay in
        // file order.
        List<HelpGroup> list = phonemesByChar.get(phoneme.symbol.charAt(0));
        if (list != null) {
          int i;
          for (i = 0; i < list.size(); i++)
            if (list.get(i).symbol.length() < phoneme.symbol.length())
              break;
          list.add(i, phoneme);
        } else {
          list = new ArrayList<HelpContent.HelpGroup>(1);
          list.add(phoneme);
          phonemesByChar.put(phoneme.symbol.charAt(0), list);
        }
      }
    }

    /**
     * Scans every sample in file order; an unknown id gives an empty list.
     */
    public final List<HelpChild> getSamples(int phonemeId) {
      List<HelpChild> list = new ArrayList<HelpChild>();
      for (int i = 0; i < samples.size(); i++) {
        HelpChild child = samples.get(i);
        if (child.phonemeId == phonemeId)
          list.add(child);
      }
      return list;
    }
  }

  public static final class HelpChild {
    public final int id;
    public final int phonemeId;
    public final String text;

    public HelpChild(int id, int phonemeId, String text) {
      this.id = id;
      this.phonemeId = phonemeId;
      this.text = text;
    }
  }

  public static final class HelpGroup {
    public final int id;
    public final int groupId;
    public final String symbol;

    public HelpGroup(int id, int groupId, String symbol) {
      this.id = id;
      this.groupId = groupId;
      this.symbol = symbol;
    }
  }

  public static final class PhonemeGroup {
    public final int id;
    public final String value;

    public PhonemeGroup(int id, String value) {
      this.id = id;
      this.value = value;
    }
  }

  public static final List<HelpGroup> splitPhonemes(HelpSource data, String text) {
    int i = 0, l;
    List<HelpGroup> ret = new ArrayList<HelpGroup>(text.length());
    // At each position, the bucket for the exact character is tried longest first and the first
    // case-insensitive match is taken; with t, th and e known, the text the splits into th and e.
    // Empty text gives an empty list.
    while (i < text.length()) {
      boolean found = false;
      char c = text.charAt(i);
      List<HelpGroup> list = data.phonemesByChar.get(c);
      if (list != null) {
        for (HelpGroup pattern : list) {
          l = pattern.symbol.length();
          if (i+l <= text.length()) {
            String s = text.substring(i, i+l);
            if (pattern.symbol.equalsIgnoreCase(s)) {
              ret.add(pattern);
              found = true;
              i += l;
              break;
            }
          }
        }
      }
      // A character with no match becomes a one-character placeholder with id and group id -1, so
      // every character of the text is covered.
      if (!found) {
        String s = text.substring(i, i+1);
        HelpGroup pattern = new HelpGroup(-1, -1, s);
        ret.add(pattern);
        i++;
      }
    }
    return ret;
  }

  public static interface PhonemeLoadListener {
    Context getContext();
    void onProgress(int progress);
    void onLoaded(HelpSource data);
    void onException(Exception exception);
  }
}
