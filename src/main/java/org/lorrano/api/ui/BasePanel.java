/*
 * Panel that paints a background image beneath its normal contents, by default an image loaded
 * from resources. The image is drawn at its natural size, or stretched to fill the panel after
 * toFullScreen.
 */
package org.lorrano.api.ui;

import com.sk_jp.gui.component.ImagePanel;
import com.sk_jp.res.RES;

import java.awt.Graphics;
import java.awt.Image;

/**
 * background.(Image)
 */
public class BasePanel extends ImagePanel{

    protected boolean resize = false;
    protected Image background;

    {
        background = RES.getImage("back.png",true);
    }


    public void toFullScreen(){
        resize = true;
    }

    public void toWindow(){
        resize = false;
    }

    public void setBackground(Image image){
        background = image;
        repaint();
    }
    
    @Override
    protected void paintComponent(Graphics g){
        if(background != null){
            if(resize){
                g.drawImage(background,0,0,getWidth(),getHeight(),null);
            }else{
                g.drawImage(background,0,0,null);
            }
        }
        // Called after the image, so whatever the superclass paints lies on top; a null background
        // just skips the image.
        super.paintComponent(g);
    }
}
