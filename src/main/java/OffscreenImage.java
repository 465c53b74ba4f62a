// A mutable or RGB image that the game draws into or blits from.
import javax.microedition.lcdui.Image;

final class OffscreenImage {
   Image image;

   static OffscreenImage create(int width, int height) {
      OffscreenImage img = new OffscreenImage();
      img.image = Image.createImage(width, height);
      return img;
   }
}
