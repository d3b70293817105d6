package com.selvotra.knightmare;

/**
 * Told by External when the wallet or billing state changes and when points are earned.
 */
public interface ExternalNotifier
{
    void externalInterfaceChanged(boolean online, int balance);

    void externalPointsEarned(int amount);
}
