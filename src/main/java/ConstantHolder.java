interface ConstantHolder {
    int LIMIT = GameScreen.scaleValue(70);
}
