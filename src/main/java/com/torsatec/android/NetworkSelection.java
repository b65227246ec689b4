/*
 * Chooses one network from scored candidates, preferring the active one, then validated, then
 * Wi-Fi, and penalizing suspended networks.
 */
package com.torsatec.android;

import java.util.List;

final class NetworkSelection {
    record Candidate<T>(T network, boolean validated, boolean wifi,
                        boolean active, boolean suspended) {
        int score() {
            // Examples: active validated Wi-Fi scores 1110, active validated but suspended 900,
            // inactive validated Wi-Fi 110, so being active outweighs the other flags.
            return (active ? 1_000 : 0) + (validated ? 100 : 0)
                    + (wifi ? 10 : 0) - (suspended ? 200 : 0);
        }
    }

    /**
     * Returns the highest score; on a tie the fallback wins if present, else the earlier candidate
     * stays; an empty list gives null.
     */
    static <T> T choose(List<Candidate<T>> candidates, T fallback) {
        Candidate<T> best = null;
        for (Candidate<T> candidate : candidates) {
            if (best == null || candidate.score() > best.score()
                    || (candidate.score() == best.score()
                    && candidate.network().equals(fallback))) best = candidate;
        }
        return best == null ? null : best.network();
    }
}
