interface ConstantHolder {
    int LIMIT = GameScreen.scaleSpeed(70);
}
