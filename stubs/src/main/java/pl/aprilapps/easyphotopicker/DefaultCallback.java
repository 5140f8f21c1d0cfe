// Stand-in for EasyImage's DefaultCallback (pl.aprilapps.easyphotopicker), which no registry
// serves: receives the files that EasyImage.handleActivityResult copied from a pick.
package pl.aprilapps.easyphotopicker;

import java.io.File;
import java.util.List;

public abstract class DefaultCallback {
    public abstract void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type);
}
