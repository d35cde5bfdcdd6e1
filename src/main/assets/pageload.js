if (window.Android) {
    Android.setAppTitle(document.title);
}
