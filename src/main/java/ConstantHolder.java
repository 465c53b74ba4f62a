/**
 * Shares one wander step, scaled once through GameScreen's speed scaling.
 */
interface ConstantHolder {
    int WANDER_STEP = GameScreen.scaleSpeed(70);
}
