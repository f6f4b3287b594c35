package unnamed;

import com.google.android.gms.games.achievement.Achievement;

import java.util.List;

/**
 * Stand-in for the Play Games achievement buffer, which the code names by its obfuscated name ate
 * (b() the count, b(i) one achievement, a() releases); the Play Games SDK cannot be had here.
 */
public final class ate {
    private final List<Achievement> achievements;

    ate(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int b() {
        return achievements.size();
    }

    public Achievement b(int index) {
        return achievements.get(index);
    }

    public void a() {
    }
}
