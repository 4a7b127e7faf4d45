/*
 * Decodes bitmaps for image sources from app resources, assets, files or a caller-supplied
 * decoder, and keeps a LoadRequest as each source's state. Each load method gets a handle from the
 * manager under a prefixed key. It reuses the cached request for that source or creates one, fills
 * it under the request's lock and attaches it. Later, loadBitmap reads the request back, runs a
 * bounds-only decode when it needs the source size, computes a sample size and decodes. onPut
 * fills the request map and evict empties it. advanceSampleSize raises the sample size for the
 * next attempt, and cancelDecode flags the options in use. init creates one shared instance and
 * getInstance returns it.
 */
package com.ixdedex.halib.img.loaders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixdedex.halib.img.BaseImageLoader;
import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.ImageManager.ImageHandle;
import com.ixdedex.halib.img.ImageManager.ImageState;
import com.ixdedex.halib.img.ImageSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceLoader extends BaseImageLoader	{
	/**
	 * Which fields a decode reads depends on type: resources and resId for ResourceId, resources
	 * and path for Assets, path for File, and customDecoder for CustomLoad.
	 */
	public static class LoadRequest extends ImageState	{
		public static enum ResourceType	{
			None,
			ResourceId,
			Assets,
			File,
			CustomLoad
		};
		DecodeOptions	options = null;
		ResourceType	type = ResourceType.None;
		Resources		resources;
		int				resId = 0;
		String			path = null;
		Object			tag;
		CustomDecoder	customDecoder = null; 
		
		/**
		 * A value of -1 means the source has not been measured. loadBitmap stores the bounds-pass
		 * result here, so a request is measured once unless that pass fails.
		 */
		int	width = -1, height = -1;
		
		public void setTag(Object t)	{
			tag = t;
		}
		
		public DecodeOptions getOptions()	{
			return	options;
		}
		
		public Object getTag()	{
			return tag;
		}

		public LoadRequest(ResourceType type) {
			this.type = type;
		}
	}
	
	public static interface CustomDecoder	{
		public Bitmap decode(ImageSource s, LoadRequest req, DecodeOptions options);
	}
	
	/**
	 * The target size and sampleMode are turned into inSampleSize by computeSampleSize. The
	 * computed sampleSize is kept across decodes until the target changes or advanceSampleSize
	 * raises it.
	 */
	public static class DecodeOptions extends BitmapFactory.Options	{
		// A target dimension with this value follows the other one by the source's aspect ratio.
		public static final int UNBOUNDED = Integer.MAX_VALUE;
		
		public static enum SampleMode	{
			None,
			Normal,
			Fast2x
		};
		public SampleMode	sampleMode = SampleMode.None;
		
		/**
		 * Zero means not yet computed. setTargetSize resets it to zero, and computeSampleSize
		 * fills it on the next decode.
		 */
		int			sampleSize = 0;
		int			targetWidth = 0;
		int			targetHeight = 0;
		
		/**
		 * Both sides must be positive, and at most one of them may be UNBOUNDED. The reset happens
		 * only on a real change, so repeating the same target keeps a sample size that
		 * advanceSampleSize raised.
		 */
		public void setTargetSize(int w, int h)	{
			if(w == UNBOUNDED && h == UNBOUNDED)
				throw new IllegalStateException("invalid parameters.");
			
			if(w <= 0 || h <= 0)
				throw new IllegalStateException("invalid parameters.");
			
			if(targetWidth != w || targetHeight != h)	{
				targetWidth = w;
				targetHeight = h;
				sampleSize = 0;
			}
		}
		
		// Picks inSampleSize so that the decoded bitmap comes near the target size.
		void computeSampleSize(int srcWidth, int srcHeight)	{
			// These options are the real decode options. Clearing the flags makes a full decode,
			// and a cancel request left from an earlier decode does not stop this one.
			inJustDecodeBounds = false;
			mCancel = false;
			if(sampleMode != SampleMode.None)	{
				// With an unknown source width (-1 after a failed bounds pass), nothing is
				// computed. inSampleSize then falls to 1 below.
				if(sampleSize == 0 && srcWidth > 0)	{
					int	tw = targetWidth;
					int th = targetHeight;
					// Example: target UNBOUNDED x 300 with a 2000x1000 source gives tw =
					// 300*2000/1000 = 600.
					if(tw == UNBOUNDED)
						tw = th * srcWidth / srcHeight;
					if(th == UNBOUNDED)
						th = tw * srcHeight / srcWidth;
					
					// Each axis factor doubles while one more halving would still leave that axis
					// above its target, and the smaller factor wins. Example: width 4000 with tw
					// 480 stops at 8, since 4000/16 = 250 is not above 480, giving 500 px.
					if(sampleMode == SampleMode.Fast2x)	{
						int sampleW = 1;
						while(((srcWidth / (sampleW * 2)) > tw))
							sampleW = sampleW * 2;
						int sampleH = 1;
						while(((srcHeight / (sampleH * 2)) > th))
							sampleH = sampleH * 2;
						sampleSize = Math.min(sampleW, sampleH);
					}
					else if(sampleMode == SampleMode.Normal)	{
						// Divides the shorter side by its target and rounds. Example: a 4000x3000
						// source with th 1440 gives round(2.08) = 2.
						if(srcWidth > srcHeight)
							sampleSize = Math.round((float)srcHeight / th);
						else
							sampleSize = Math.round((float)srcWidth / tw);
							
					}
					// Rounding gives 0 when the source is smaller than the target, so the floor is
					// 1.
					sampleSize = Math.max(1, sampleSize);
				}
				// Turning off density scaling makes the sample size the only thing that shrinks
				// the decode.
				inScaled = false;
				inSampleSize = Math.max(1, sampleSize);
			}
		}
	};
	
    private static final String TAG = "ResourceLoader";
	private static ResourceLoader	instance = null;
	
	/**
	 * Used for every request that has no options of its own. Its sampleMode is None, so it never
	 * samples.
	 */
	static DecodeOptions	defaultOptions = new DecodeOptions();
	/**
	 * Used only for bounds passes, under its own lock.
	 */
	static DecodeOptions	boundsOptions = new DecodeOptions();

	Context	context;
	/**
	 * Maps each source to its request so that repeated load calls with the same key update one
	 * request instead of attaching a fresh one.
	 */
	Map<ImageSource, LoadRequest>	cache = new ConcurrentHashMap<ImageSource, ResourceLoader.LoadRequest>(new WeakHashMap<ImageSource, LoadRequest>());
	
	public ResourceLoader(Context context)	{
		this.context = context;
	}
	
	public static ResourceLoader	getInstance()	{
		return	instance;
	}
	
	/**
	 * Only the first call creates the loader. getInstance returns null until then. The loader
	 * stores the application context rather than the caller's context.
	 */
	public static void	init(Context context)	{
		if(instance == null)
			instance = new ResourceLoader(context.getApplicationContext());
	}
	
	@Override
	protected Bitmap loadBitmap(ImageSource src) {
        Log.i(TAG, "loadBitmap - " + src.getKey());
       
        // The cast relies on the state being the LoadRequest attached by a load method.
        LoadRequest	req = (LoadRequest) src.getState();
        
        // Holding the request's lock keeps the load methods from changing its path, options or
        // decoder during a decode.
        synchronized(req)	{
	        DecodeOptions	options = req.options != null ? req.options : defaultOptions;
	        
	        if (options.sampleMode != DecodeOptions.SampleMode.None && req.width <= 0)	{
	        	// compute bitmap size first. boundsOptions is shared by all requests, so the bounds
	        	// passes of different sources take turns.
	        	synchronized(boundsOptions)	{
		        	boundsOptions.inJustDecodeBounds = true;
		        	boundsOptions.outWidth = -1;
		        	boundsOptions.outHeight = -1;
		        	decodeBitmap(src, req, boundsOptions);
		        	// A failed bounds decode leaves -1 here, so the next load tries the bounds
		        	// pass again.
		        	req.width = boundsOptions.outWidth;
		        	req.height = boundsOptions.outHeight;
	        	}
	        }
	        
	        options.computeSampleSize(req.width, req.height);
	        
	        return decodeBitmap(src, req, options);
        }
	}
	
	/**
	 * Returns null when decoding fails. For Assets it also returns null when the asset cannot be
	 * opened, because the IOException is swallowed. With boundsOptions the result is null, but
	 * outWidth and outHeight are filled.
	 */
	protected Bitmap decodeBitmap(ImageSource src, LoadRequest req, DecodeOptions options)
	{
		Bitmap	bitmap = null;
		switch(req.type)	{
		case Assets:
			InputStream is = null;
			try	{
				is = req.resources.getAssets().open(req.path);
				bitmap = BitmapFactory.decodeStream(is, null, options);
			}	catch(IOException ioe)	{				
			}
			finally	{
				if(is != null) try { is.close(); } catch (IOException e) {}
			}
			break;
		case ResourceId:
			bitmap = BitmapFactory.decodeResource(req.resources, req.resId, options);
			break;
		case File:
			bitmap = BitmapFactory.decodeFile(req.path, options);
			break;
		case CustomLoad:
			bitmap = req.customDecoder.decode(src, req, options);
			break;
		case None:
		default:
			throw new IllegalStateException("ResourceType is none.");
		}
		return	bitmap;
	}
	
	/**
	 * The key uses the resource entry name, or the numeric id if the lookup throws. Loading the
	 * same id again therefore returns the same source. Null resources fall back to the context's
	 * resources.
	 */
	public ImageHandle	loadResource(ImageManager mgr, Resources resource, int resId, ResourceLoader.DecodeOptions options)	{
		if(resId == 0)
			throw new IllegalStateException("Resource ID is zero");
		
		if(resource == null)
			resource = context.getResources();
		
		String	sKey = String.valueOf(resId);
		try	{
			sKey = resource.getResourceEntryName(resId);
		}	catch(Exception e)	{				
		}
		
		ImageHandle	h = mgr.obtainHandle("@Res:"+sKey);
		ImageSource src = h.getSource();
		
		// A reused request keeps its original type and its measured width and height, while its
		// options and id are replaced.
		LoadRequest req = cache.get(src);
		if(req == null)
			req = new LoadRequest(LoadRequest.ResourceType.ResourceId);
		synchronized(req)	{
			req.options = options;
			req.resources = resource != null ? resource : context.getResources();
			req.resId = resId;
		}
		h.getSource().attach(this, req);
		
		return	h;
	}
	
	/**
	 * The caller supplies the full key. The resources must be non-null, because decodeBitmap calls
	 * getAssets on them.
	 */
	public ImageHandle	loadAssetWithResources(ImageManager mgr, Resources resource, String sKey, String assetName, DecodeOptions options)	{		
		ImageHandle	h = mgr.obtainHandle(sKey);
		ImageSource src = h.getSource();
		
		LoadRequest req = cache.get(src);
		if(req == null)
			req = new LoadRequest(LoadRequest.ResourceType.Assets);
		synchronized(req)	{
			req.resources = resource;
			req.options = options;
			req.path = assetName;
		}
		h.getSource().attach(this, req);
		
		return	h;
	}
	
	/**
	 * The decoder and options are replaced on every call for the same key.
	 */
	public ImageHandle	loadCustom(ImageManager mgr, String sKey, CustomDecoder decoder, ResourceLoader.DecodeOptions options)	{		
		ImageHandle	h = mgr.obtainHandle("@Custom:"+sKey);
		ImageSource src = h.getSource();
		
		LoadRequest req = cache.get(src);
		if(req == null)
			req = new LoadRequest(LoadRequest.ResourceType.CustomLoad);
		synchronized(req)	{
			req.options = options;
			req.customDecoder = decoder;
		}
		h.getSource().attach(this, req);
		
		return	h;
	}
	
	public ImageHandle	loadAsset(ImageManager mgr, String assetName, ResourceLoader.DecodeOptions options)	{
		return	loadAssetWithResources(mgr, context.getResources(), "@Asset:"+assetName, assetName, options);
	}
	
	/**
	 * With sync set, the image is decoded at once into a temporary ref. On success the ref is
	 * released and the handle returned. On failure the handle is released and null is returned.
	 */
	public ImageHandle	loadFile(ImageManager mgr, String path, ResourceLoader.DecodeOptions options, boolean sync)	{
		ImageHandle	h = mgr.obtainHandle("@File:"+path);
		ImageSource src = h.getSource();
		
		LoadRequest req = cache.get(src);
		if(req == null)
			req = new LoadRequest(LoadRequest.ResourceType.File);
		synchronized(req)	{
			req.options = options;
			req.path = path;
		}
		h.getSource().attach(this, req);
		
		if(sync)	{
			ImageSource.BitmapRef ref = new ImageSource.BitmapRef(); 
			if(h.getSource().loadInto(ref))	{
				ref.release();
			}	else	{
				h.release();
				h = null;
			}
		}
		
		return	h;
	}
	
	@Override
	protected void	evict(ImageSource s, ImageState st)	{
		cache.remove(s);
	}
	
	@Override
	protected void	onPut(ImageSource s, ImageState st, ImageState oldState, boolean useNewState)	{
		cache.put(s, (LoadRequest) st);
	}
	
	@Override
	protected boolean handleError(ImageSource src, Exception t) {
		return false;
	}
	
	@Override
	protected boolean	advanceSampleSize(ImageSource src)	{
		LoadRequest	r = (LoadRequest) src.getState();
		boolean	rc = false;
		// Null options decode with defaultOptions, which do not sample.
		if(r.options != null && r.options.sampleMode != DecodeOptions.SampleMode.None)	{
			// fallback. reduce resolution.
			rc = true;
			if(r.options.sampleMode == DecodeOptions.SampleMode.Fast2x)
				r.options.sampleSize = r.options.sampleSize * 2;
			else if(r.options.sampleMode == DecodeOptions.SampleMode.Normal)
				r.options.sampleSize = r.options.sampleSize + 1;
		}
		return	rc;
	}

	@Override
	protected void cancelDecode(ImageSource src) {
		// computeSampleSize clears this flag at the start of every decode.
		LoadRequest	r = (LoadRequest) src.getState();
		(r.options != null ? r.options : defaultOptions).requestCancelDecode();
	}
}
