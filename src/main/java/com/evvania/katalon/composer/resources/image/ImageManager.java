/*
 * Loads each icon under /icons the first time it is asked for and returns that same Image on later
 * calls; none of the images is disposed here.
 */
package com.evvania.katalon.composer.resources.image;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * The images under /icons, each made once.
 */
public class ImageManager {

    private static final Map<String, Image> IMAGES = new HashMap<>();

    public static Image getImage(String name) {
        return IMAGES.computeIfAbsent(name,
                key -> ImageDescriptor.createFromURL(ImageManager.class.getResource("/icons/" + key)).createImage());
    }
}
