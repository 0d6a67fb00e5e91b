/*
 * Builds the list of unimodule packages to register, creating a new instance of each of eleven
 * Expo packages on every call.
 */
package com.obvovio.generated;

import java.util.Arrays;
import java.util.List;

import org.unimodules.core.interfaces.Package;

public class BasePackageList {
  public List<Package> getPackageList() {
    // Arrays.asList returns a fixed-size list, so callers cannot add or remove packages from it.
    return Arrays.<Package>asList(
        new expo.modules.application.ApplicationPackage(),
        new expo.modules.constants.ConstantsPackage(),
        new expo.modules.filesystem.FileSystemPackage(),
        new expo.modules.haptics.HapticsPackage(),
        new expo.modules.imageloader.ImageLoaderPackage(),
        new expo.modules.imagemanipulator.ImageManipulatorPackage(),
        new expo.modules.imagepicker.ImagePickerPackage(),
        new expo.modules.localization.LocalizationPackage(),
        new expo.modules.medialibrary.MediaLibraryPackage(),
        new expo.modules.storereview.StoreReviewPackage(),
        new expo.modules.videothumbnails.VideoThumbnailsPackage()
    );
  }
}
