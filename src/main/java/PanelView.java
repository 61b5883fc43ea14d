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
  }
  
  /**
   * Activates the unit at index unless it is locked; kind 180 never becomes active here.
   */
  public void onKey(int index)
  {
    short kind = getKind(index);
    prepare(index);
    if (!isLocked(index))
    {
      if (kind != 180) {
        setActive(index, true);
      }
    }
  }
}
