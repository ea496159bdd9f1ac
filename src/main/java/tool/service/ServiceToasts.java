package tool.service;

/** Toasts a tool's sessions show the user. */
public interface ServiceToasts {

    void showBottomLongToast(String toast);
}
