// Stand-in for the EasyImage picker library's DefaultCallback: onCanceled does nothing unless overridden.
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {

    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
