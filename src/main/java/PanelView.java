import app.engine.ViewBase;

public class PanelView
  extends ViewBase
{
  GameCanvas owner;
  
  public PanelView(GameCanvas owner)
  {
    super(true);
    this.owner = owner;
  }
  
  public void update(int index)
  {
    GameCanvas canvas = this.owner;
    int width = GameCanvas.screenWidth;
    GameCanvas sameCanvas = this.owner;
    int height = GameCanvas.screenHeight;
  }
  
  /**
   * Activates the unit at index unless it is locked; skill id 180 never becomes active here.
   */
  public void onKey(int index)
  {
    GameCanvas canvas = this.owner;
    int width = GameCanvas.screenWidth;
    GameCanvas sameCanvas = this.owner;
    int height = GameCanvas.screenHeight;
    short skill = getKind(index);
    prepare(index);
    byte activeUnit = this.owner.effectView.activeUnit;
    byte target = this.owner.effectView.target;
    byte actionType = this.owner.effectView.actionType;
    if (!isLocked(index))
    {
      GameCanvas2 gameState = this.owner.gameState;
      if (skill != 180) {
        setActive(index, true);
      }
    }
  }
}
