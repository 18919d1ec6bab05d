package melrovex.tinker.prance.light.edict.entity;

/**
 * One line of a lyric, as the player's lyric map holds them.
 */
public class LRC {
}
