package unnamed;

/**
 * Stand-in for the Play services result callback, which the code names by its obfuscated name akl;
 * the Play services SDK cannot be had here. a(result) receives the finished call's result.
 */
public interface akl {
    void a(akk result);
}
