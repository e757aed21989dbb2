package jp.garrerix.sorceryjokers;

/**
 * The message windows.
 */
public class TMessageBeta {
	public void initialize() {
	}

	public boolean isBusy() {
		return false;
	}

	public void flash() {
	}

	public boolean isShow() {
		return false;
	}

	public void showWindow(int time) {
	}

	public boolean showWindow(int index, int time) {
		return false;
	}

	public boolean hideWindow(int index, int time) {
		return false;
	}

	public void hideWindowAll(int time) {
	}

	public void createWindow(int index, int mode) {
	}

	public void setText(String text, boolean wait) {
	}

	public void setText(int index, String text, boolean wait) {
	}

	public void addText(String text, boolean wait) {
	}

	public void locate(int index, int pos, int size) {
	}

	public void locatex(int index, int size) {
	}

	public void locatey(int index, int size) {
	}

	public void setTextSize(int size) {
	}

	public void setWait() {
	}
}
