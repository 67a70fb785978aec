package id.pritevio.listener;

public interface TabSwitchCallback {
    public void onTabSwitched();
}
